/*
 * Connects the source-viewer destination to navigation: back pops the stack, summary and translate
 * use shared navigation helpers, and chat loads the current source first.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welrato.dev.works.ai.media.artha.sense.data.chat.ChatSession
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.source.SourceViewerScreen

@Composable
public fun AnimatedContentScope.SourceViewerRoute(
  entry: NavBackStackEntry,
  nav: NavHostController,
  chatSession: ChatSession,
) {
  // Exposes this destination's animation scope to shared-element transitions in the screen.
  CompositionLocalProvider(LocalNavAnimatedVisibilityScope provides this) {
    SourceViewerScreen(
      { nav.popBackStack() },
      NavigateToSummary(nav),
      NavigateToTranslate(nav),
      {
        // Runs before navigating, so the chat session is updated from the current source before
        // the chat destination is pushed.
        chatSession.fromCurrentSource()
        nav.navigate(Screen.Chat.route)
      },
    )
  }
}
