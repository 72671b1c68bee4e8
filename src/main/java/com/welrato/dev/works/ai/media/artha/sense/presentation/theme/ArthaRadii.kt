package com.welrato.dev.works.ai.media.artha.sense.presentation.theme

import androidx.compose.ui.unit.dp

/**
 * Corner radii for RoundedCornerShape. pill is larger than any control, so the corners are
 * capped at half the height and the ends come out fully round.
 */
object ArthaRadii {
    val chip = 10.dp
    val card = 22.dp
    val pill = 999.dp
}
