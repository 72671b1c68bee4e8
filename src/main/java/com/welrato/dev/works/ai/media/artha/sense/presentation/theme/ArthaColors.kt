package com.welrato.dev.works.ai.media.artha.sense.presentation.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The app's own colour tokens, beside Material's ColorScheme; read through
 * MaterialTheme.arthaColors. DarkArthaColors and LightArthaColors fill the fields by position, so
 * the order here is theirs.
 */
@Immutable
data class ArthaColors(
    val isDark: Boolean,
    val backdropTop: Color,
    val backdropBottom: Color,
    val card: Color,
    val hairline: Color,
    val accent: Color,
    val accentSoft: Color,
    val accentInk: Color,
    val secondary: Color,
    val textMuted: Color,
    val textDim: Color,
    val success: Color,
    val chipAccentBg: Color,
    val chipSuccessBg: Color,
    val chipSecondaryBg: Color,
)
