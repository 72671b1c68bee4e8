/*
 * Hosts the app's navigation shell once booting is done. It creates the NavController, gets
 * ChatSession and TtsController from Koin, and reads the current route from the back stack. That
 * route stops speech on every destination change and shows the bottom bar only on the three
 * top-level screens. Screen content is drawn inside a shared-transition layout padded by the
 * Scaffold.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.welrato.dev.works.ai.media.artha.sense.data.chat.ChatSession
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsController
import com.welrato.dev.works.ai.media.artha.sense.presentation.BootState
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ArthaBottomBar
import org.koin.compose.currentKoinScope

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun ArthaAppRoot(
    bootState: BootState,
    onOnboardingComplete: () -> Unit,
) {
    // Returning here means nothing is composed or remembered while loading, so the NavController
    // is first created after boot leaves Loading.
    if (bootState == BootState.Loading) return

    val nav = rememberNavController()
    // Both dependencies are resolved from the current Koin scope.
    val scope = currentKoinScope()
    // Keying remember on the scope fetches the instance again only if the Koin scope itself
    // changes.
    val chatSession = remember(scope) { scope.get<ChatSession>() }
    val ttsController = remember(scope) { scope.get<TtsController>() }
    val entry by nav.currentBackStackEntryAsState()
    // This is null until the back stack has an entry, so the bar stays hidden and the stop effect
    // still runs once with null.
    val current = entry?.destination?.route
    val topLevel = setOf(Screen.Home.route, Screen.Library.route, Screen.Settings.route)

    // Stop TTS whenever the destination changes.
    LaunchedEffect(current) { ttsController.stop() }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            if (current in topLevel) {
                ArthaBottomBar(current) { route ->
                    nav.navigate(route) {
                        // Popping back to Home keeps the stack shallow: Home, then Library, then
                        // Settings leaves only Home and Settings, and Library's saved state is
                        // restored when its tab is picked again.
                        popUpTo(Screen.Home.route) { saveState = true }
                        // This stops a second copy of the current screen being pushed when its own
                        // tab is tapped.
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
        },
    ) { padding ->
        SharedTransitionLayout(modifier = Modifier.padding(padding)) {
            ArthaAppRootSharedContent(nav, bootState, onOnboardingComplete, chatSession)
        }
    }
}
