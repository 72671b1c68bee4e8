/*
 * Callable that pushes the Translate route onto the given controller's back stack.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.navigation.NavHostController

class NavigateToTranslate(private val nav: NavHostController) : () -> Unit {
  override fun invoke() { nav.navigate(Screen.Translate.route) }
}
