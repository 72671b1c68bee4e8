/*
 * Callable that pops the top entry off the given controller's back stack.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.navigation.NavHostController

class PopBackAction(private val nav: NavHostController) : () -> Unit {
  override fun invoke() { nav.popBackStack() }
}
