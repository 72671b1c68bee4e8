package com.welrato.dev.works.ai.media.artha.sense.presentation.theme

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * Shared animation specs.
 */
object ArthaMotion {
    /** Spring for movement, scale and fade-ins: quick, with a slight overshoot. */
    fun spatial(): AnimationSpec<Float> =
        spring(dampingRatio = 0.8f, stiffness = Spring.StiffnessMediumLow)
}
