/*
 * Supplies the About route's content by showing AboutScreen, with its back action wired to the
 * navigation host.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.about.AboutScreen

internal class AboutRouteContent(private val nav: NavHostController) {
    /**
     * Neither scope nor entry is read here; pressing back pops the current entry off the host's
     * back stack.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) = AboutScreen(onBack = { nav.popBackStack() })
}
