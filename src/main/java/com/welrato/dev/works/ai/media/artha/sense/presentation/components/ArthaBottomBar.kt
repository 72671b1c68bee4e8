package com.welrato.dev.works.ai.media.artha.sense.presentation.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.LibraryBooks
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrato.dev.works.ai.media.artha.sense.presentation.navigation.Screen
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors

/** The top-level tabs, in bar order. */
private val TABS = listOf(
    NavItem(Screen.Home.route, Icons.Rounded.Home, "Home"),
    NavItem(Screen.Library.route, Icons.AutoMirrored.Rounded.LibraryBooks, "Library"),
    NavItem(Screen.Settings.route, Icons.Rounded.Settings, "Settings"),
)

/**
 * Bottom navigation between Home, Library and Settings. The tab whose route equals
 * [currentRoute] is selected; tapping a tab hands its route to [onNavigate].
 */
@Composable
fun ArthaBottomBar(currentRoute: String?, onNavigate: (String) -> Unit) {
    val a = MaterialTheme.arthaColors
    NavigationBar(containerColor = a.card) {
        TABS.forEach { item ->
            NavigationBarItem(
                selected = item.route == currentRoute,
                onClick = { onNavigate(item.route) },
                // The label names the tab, so the icon is decorative.
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = a.accent,
                    selectedTextColor = a.accent,
                    indicatorColor = a.chipAccentBg,
                    unselectedIconColor = a.textMuted,
                    unselectedTextColor = a.textMuted,
                ),
            )
        }
    }
}
