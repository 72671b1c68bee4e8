/*
 * Sets the Material 3 shape scale to rounded corners that grow from 8 dp at extraSmall to 28 dp at
 * extraLarge.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val ArthaShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp),
)
