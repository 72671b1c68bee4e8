package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.library.LibraryScreen

internal class LibraryRouteContent(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // LibraryScreen calls onOpenSource after opening an item, the same destination a Home
        // recent opens.
        LibraryScreen(onOpenSource = { nav.navigate(Screen.Source.route) })
    }
}
