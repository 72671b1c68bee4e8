/*
 * Composable settings destination that hands the settings screen callable objects for opening
 * models and about, each built with the same controller.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.settings.SettingsScreen

class SettingsDestination(
  private val nav: NavHostController
) {
  @Composable
  @Suppress("UNUSED_PARAMETER")
  operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
    SettingsScreen(
      onOpenModels = NavigateToModels(nav),
      onOpenAbout = NavigateToAbout(nav),
    )
  }
}
