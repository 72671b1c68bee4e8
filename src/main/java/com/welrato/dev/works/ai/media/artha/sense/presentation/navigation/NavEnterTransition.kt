package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.navigation.NavBackStackEntry

/** Forward navigation: new screen fades in while sliding in from the end. */
internal val forwardEnterTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    fadeIn(tween(240)) +
        slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(300))
}

/**
 * Pop navigation: fade-in combined with a slide into the container towards End.
 * Paired with [PopExitTransition].
 */
internal object PopEnterTransition : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    /**
     * The 240 ms fade ends before the 300 ms slide, so the incoming screen is fully opaque for the
     * last 60 ms of its slide.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
        fadeIn(tween(240)) + scope.slideIntoContainer(
            AnimatedContentTransitionScope.SlideDirection.End,
            tween(300),
        )
}
