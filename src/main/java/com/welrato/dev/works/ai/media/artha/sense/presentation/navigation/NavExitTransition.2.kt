package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

/** Forward navigation: old screen fades out while sliding towards the start. */
internal val NavExitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    fadeOut(tween(200)) +
        slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(300))
}
