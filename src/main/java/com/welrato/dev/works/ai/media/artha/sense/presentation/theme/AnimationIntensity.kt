package com.welrato.dev.works.ai.media.artha.sense.presentation.theme

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * How much motion the UI plays. LOW skips entrance animations and shows final values at once.
 */
enum class AnimationIntensity { LOW, HIGH }

/**
 * Provided by ArthaTheme; readers with no provider get HIGH.
 */
val LocalAnimationIntensity = staticCompositionLocalOf { AnimationIntensity.HIGH }
