/*
 * Connects the summary destination to navigation with three positional lambdas, so their order
 * must match SummaryScreen's parameters: back, chat, translate.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welrato.dev.works.ai.media.artha.sense.data.chat.ChatSession
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.summary.SummaryScreen

@Composable
public fun AnimatedContentScope.SummaryRoute(
  entry: NavBackStackEntry,
  nav: NavHostController,
  chatSession: ChatSession,
) {
  SummaryScreen(
    { nav.popBackStack() },
    {
      // Fills the session from the current source before pushing the chat route, the same order
      // the source viewer uses.
      chatSession.fromCurrentSource()
      nav.navigate(Screen.Chat.route)
    },
    { nav.navigate(Screen.Translate.route) },
  )
}
