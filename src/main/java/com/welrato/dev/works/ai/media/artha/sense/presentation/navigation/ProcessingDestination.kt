/*
 * Composable processing destination: back pops to the previous entry, while finishing navigates on
 * to Source.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.processing.ProcessingScreen

class ProcessingDestination(private val nav: NavHostController) {
  @Composable
  @Suppress("UNUSED_PARAMETER")
  operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
    ProcessingScreen(
      onBack = { nav.popBackStack() },
      onDone = {
        nav.navigate(Screen.Source.route) {
          // Removes Import and everything above it, Processing included, before Source is pushed,
          // so back from Source skips both.
          popUpTo(Screen.Import.route) { inclusive = true }
        }
      },
    )
  }
}
