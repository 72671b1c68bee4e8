package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.navigation.NavBackStackEntry

/** Forward navigation: old screen fades out while sliding towards the start. */
internal val forwardExitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    fadeOut(tween(200)) +
        slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(300))
}

/**
 * Pop navigation: fade-out combined with a slide out of the container towards End.
 * The fade is shorter than the enter fade.
 */
internal object PopExitTransition : (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    /**
     * The 200 ms fade ends 100 ms before the 300 ms slide, so the outgoing screen is already
     * invisible for the slide's final third.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
        fadeOut(tween(200)) + scope.slideOutOfContainer(
            AnimatedContentTransitionScope.SlideDirection.End,
            tween(300),
        )
}
