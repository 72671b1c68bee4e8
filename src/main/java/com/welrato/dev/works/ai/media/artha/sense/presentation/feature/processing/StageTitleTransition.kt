/*
 * Cross-fade transform for AnimatedContent whose state is a String, so each new string fades in
 * over the one it replaces.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.processing

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

private object StageTitleTransition :
    (AnimatedContentTransitionScope<String>) -> ContentTransform {

        override fun invoke(animatedContentScope: AnimatedContentTransitionScope<String>): ContentTransform {
            // These are the same 240 ms in and 160 ms out as PulsingRingVisibilityTransition, but
            // each object builds its own tweens, so changing one leaves the other as it is.
            return fadeIn(
                animationSpec = tween(durationMillis = 240),
                initialAlpha = 0f,
            ) togetherWith fadeOut(
                animationSpec = tween(durationMillis = 160),
                targetAlpha = 0f,
            )
        }
    }
