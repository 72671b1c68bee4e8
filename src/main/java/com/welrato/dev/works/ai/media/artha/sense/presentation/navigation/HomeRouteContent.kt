package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welrato.dev.works.ai.media.artha.sense.data.chat.ChatSession
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.home.HomeScreen

internal class HomeRouteContent(
    private val nav: NavHostController,
    private val chatSession: ChatSession
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Makes the route's animated scope available to shared transitions inside the home screen.
        CompositionLocalProvider(LocalNavAnimatedVisibilityScope provides scope) {
            // General chat calls chatSession.general() before navigating, so the session is
            // switched before the Chat route is pushed. A recent opens the Source route.
            HomeScreen(
                onNewSource = { nav.navigate(Screen.Import.route) },
                onOpenSettings = { nav.navigate(Screen.Settings.route) },
                onOpenSource = { nav.navigate(Screen.Source.route) },
                onOpenChat = {
                    chatSession.general()
                    nav.navigate(Screen.Chat.route)
                },
            )
        }
    }
}
