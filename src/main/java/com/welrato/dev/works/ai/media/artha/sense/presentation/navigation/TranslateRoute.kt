/*
 * Connects the translate destination to navigation with only a back action.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.translate.TranslateScreen

@Composable
public fun AnimatedContentScope.TranslateRoute(
  entry: NavBackStackEntry,
  nav: NavHostController,
) {
  // Takes no chat session, since the screen is given nothing but a pop-back callback.
  TranslateScreen(
    { nav.popBackStack() },
  )
}
