/*
 * Callable object that pushes the About route onto the host's back stack.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.navigation.NavHostController

internal class NavigateToAbout(private val nav: NavHostController) : () -> Unit {
    override fun invoke() = nav.navigate(Screen.About.route)
}
