/*
 * Callable that pushes the Summary route onto the given controller's back stack.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.navigation.NavHostController

class NavigateToSummary(private val nav: NavHostController) : () -> Unit {
  override fun invoke() { nav.navigate(Screen.Summary.route) }
}
