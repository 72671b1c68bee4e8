/*
 * Draws loading placeholders. SkeletonLine builds one rounded bar with a shimmer, and
 * SummarySkeleton stacks four such bars inside a PremiumCard so they look like a heading over a
 * paragraph.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii

/**
 * A shimmering placeholder line, clipped to the chip radius and drawn with
 * [shimmerEffect].
 */
@Composable
fun SkeletonLine(
    modifier: Modifier = Modifier,
    widthFraction: Float = 1f,
    height: Dp = 14.dp,
) {
    // The caller's modifier comes first, and fillMaxWidth then takes widthFraction of the
    // remaining width, so 0.75 gives three quarters. Clip comes before shimmerEffect so the
    // shimmer stays inside the rounded corners.
    Box(
        modifier = modifier
            .fillMaxWidth(widthFraction)
            .height(height)
            .clip(RoundedCornerShape(ArthaRadii.chip))
            .shimmerEffect(),
    )
}

/** Multi-line summary placeholder. */
@Composable
fun SummarySkeleton() {
    PremiumCard {
        // This first bar is shorter at 40% and taller at 16dp, so it reads as a heading.
        SkeletonLine(widthFraction = 0.40f, height = 16.dp)
        SkeletonLine(widthFraction = 1f, height = 14.dp)
        SkeletonLine(widthFraction = 1f, height = 14.dp)
        // Ending at 75% width makes the last bar look like the short final line of a paragraph.
        SkeletonLine(widthFraction = 0.75f, height = 14.dp)
    }
}
