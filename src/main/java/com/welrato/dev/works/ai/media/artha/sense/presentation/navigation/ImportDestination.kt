/*
 * Composable import destination: back pops the stack, and starting processing pushes the
 * Processing route on top of Import.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.importer.ImportScreen

class ImportDestination(private val nav: NavHostController) {
  @Composable
  @Suppress("UNUSED_PARAMETER")
  operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
    ImportScreen(
      onBack             = { nav.popBackStack() },
      onProcessingStarted = { nav.navigate(Screen.Processing.route) },
    )
  }
}
