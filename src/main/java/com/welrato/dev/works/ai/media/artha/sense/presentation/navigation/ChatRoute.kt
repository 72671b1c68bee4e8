/*
 * Shows the chat screen and connects its two callbacks to the navigation controller: the first
 * pops the back stack, and the second replaces Chat with the Models screen.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.chat.ChatScreen

internal class ChatRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        ChatScreen(
            { nav.popBackStack() },
            {
                nav.navigate(Screen.Models.route) {
                    // Because inclusive is set, the Chat entry itself is popped, so pressing back
                    // from Models skips the chat screen.
                    popUpTo(Screen.Chat.route) { inclusive = true }
                }
            },
        )
    }
}
