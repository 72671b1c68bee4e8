/*
 * Content transform for AnimatedContent driven by a Boolean, where the new content fades in from
 * zero alpha while the old one fades out, both starting together.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.processing

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

private object PulsingRingVisibilityTransition :
    (AnimatedContentTransitionScope<Boolean>) -> ContentTransform {
    override fun invoke(animatedContentScope: AnimatedContentTransitionScope<Boolean>): ContentTransform {
        // The fade-in takes 240 ms and the fade-out 160 ms, so the old content is fully gone well
        // before the new one is fully visible.
        return fadeIn(
            animationSpec = tween(durationMillis = 240),
            initialAlpha = 0f,
        ) togetherWith fadeOut(
            animationSpec = tween(durationMillis = 160),
            targetAlpha = 0f,
        )
    }
}
