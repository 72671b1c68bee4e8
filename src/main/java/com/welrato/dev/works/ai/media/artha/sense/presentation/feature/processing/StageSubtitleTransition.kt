/*
 * Supplies the AnimatedContent transform for a changing subtitle string. New text fades in from
 * zero while the old text fades out to zero, and both tweens start together, so for 80 ms only the
 * incoming text is still animating.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.processing

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

/**
 * Used as a function value wherever a subtitle transform is expected, and the target string does
 * not affect the result.
 */
private object StageSubtitleTransition :
    (AnimatedContentTransitionScope<String>) -> ContentTransform {

    /**
     * Same timings as StageTitleTransition: new content fades in over 240 ms while the
     * old fades out within 160 ms.
     */
    override fun invoke(animatedContentScope: AnimatedContentTransitionScope<String>): ContentTransform {
        return fadeIn(
            animationSpec = tween(durationMillis = 240),
            initialAlpha = 0f,
        ) togetherWith fadeOut(
            animationSpec = tween(durationMillis = 160),
            targetAlpha = 0f,
        )
    }

}
