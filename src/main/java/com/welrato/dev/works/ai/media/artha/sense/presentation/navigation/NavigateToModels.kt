/*
 * Callable object that pushes the Models route onto the host's back stack.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.navigation.NavHostController

internal class NavigateToModels(private val nav: NavHostController) : () -> Unit {
    override fun invoke() = nav.navigate(Screen.Models.route)
}
