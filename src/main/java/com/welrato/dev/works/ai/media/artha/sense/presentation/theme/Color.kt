/*
 * Defines fixed dark and light color constants and bundles chosen ones, by position, into two
 * ArthaColors sets. The sets are shared through a composition local that yields the dark set when
 * none is provided.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// --- Dark palette (the default) ---
val DarkStage = Color(0xFF0B0B0D)
val DarkAppTop = Color(0xFF1B1714)
val DarkAppBottom = Color(0xFF12100E)
val DarkCard = Color(0xFF221D19)
val DarkCardHi = Color(0xFF2A231E)
val DarkHairline = Color(0xFF2E2721)
val Coral = Color(0xFFCC785C)
val CoralSoft = Color(0xFFD98B70)
val Clay = Color(0xFF9C6A52)
val Cream = Color(0xFFECE4D8)
val Muted = Color(0xFFA79B8B)
val MutedDim = Color(0xFF867A6C)
val OkGreen = Color(0xFF8FA87E)
val CoralInk = Color(0xFF1B1410)
val WarmError = Color(0xFFE0795F)

// --- Light palette ---
val LightPage = Color(0xFFE9E7E1)
val LightScreen = Color(0xFFFAF9F6)
val LightCard = Color(0xFFFFFFFF)
val LightSep = Color(0xFFECE9E3)
val LightSurfaceVar = Color(0xFFF3F1EC)
val CoralLight = Color(0xFFE0785C)
val Violet = Color(0xFF7C6BF0)
val Ink = Color(0xFF22201D)
val MutedLight = Color(0xFF6E6A63)
val CoralSoftBg = Color(0xFFFBEAE3)
val VioletSoftBg = Color(0xFFECE9FB)
val GreenSoftBg = Color(0xFFE4F0E7)
val GreenInk = Color(0xFF4C7A5A)
val ClayLight = Color(0xFF9C6A52)

/**
 * The first argument is true here and false in the light set. The last three reuse the Coral,
 * OkGreen and Clay hues with alpha bytes 0x29 and 0x24, about 16% and 14% opacity.
 */
val DarkArthaColors = ArthaColors(
    true,
    DarkAppTop,
    DarkAppBottom,
    DarkCardHi,
    DarkHairline,
    Coral,
    CoralSoft,
    CoralInk,
    Clay,
    Muted,
    MutedDim,
    OkGreen,
    Color(0x29CC785C),
    Color(0x248FA87E),
    Color(0x299C6A52),
)

/**
 * The arguments are positional, so their order must match the dark set's. LightScreen fills both
 * of the first two color slots.
 */
val LightArthaColors = ArthaColors(
    false,
    LightScreen,
    LightScreen,
    LightCard,
    LightSep,
    CoralLight,
    Color(0xFFEB9377),
    Color(0xFFFFFFFF),
    Violet,
    MutedLight,
    Color(0xFF9A968D),
    GreenInk,
    CoralSoftBg,
    GreenSoftBg,
    VioletSoftBg,
)

/**
 * A static local recomposes its whole subtree whenever the provided set changes.
 */
val LocalArthaColors = staticCompositionLocalOf { DarkArthaColors }
