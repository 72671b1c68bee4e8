/*
 * Shows the model manager screen in a navigation destination. Its only callback pops the
 * controller's back stack, which returns to whichever entry lies beneath it.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.models.ModelManagerScreen

internal class ModelsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        ModelManagerScreen(
            { nav.popBackStack() },
        )
    }
}
