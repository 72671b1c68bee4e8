/*
 * Cross-fade transform for AnimatedContent keyed on an Int, where each new value's content fades
 * in while the previous one fades out.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.processing

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

private object RotatingQuoteTransition : (AnimatedContentTransitionScope<Int>) -> ContentTransform {
    override fun invoke(animatedContentScope: AnimatedContentTransitionScope<Int>): ContentTransform {
        // Both fades start at once: the old content vanishes after 300 ms, and the new one keeps
        // fading in until 500 ms, so there is no overlap at the end.
        return fadeIn(
            animationSpec = tween(durationMillis = 500),
            initialAlpha = 0f,
        ) togetherWith fadeOut(
            animationSpec = tween(durationMillis = 300),
            targetAlpha = 0f,
        )
    }
}
