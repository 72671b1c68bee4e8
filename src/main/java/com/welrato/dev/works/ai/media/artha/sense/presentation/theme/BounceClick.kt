package com.welrato.dev.works.ai.media.artha.sense.presentation.theme

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale

/**
 * Clickable with the theme's ripple that also shrinks slightly while pressed and springs back on
 * release. At LOW animation
 * intensity it stays at full size.
 */
fun Modifier.bounceClick(onClick: () -> Unit): Modifier = composed {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val low = LocalAnimationIntensity.current == AnimationIntensity.LOW
    val scale by animateFloatAsState(
        targetValue = if (pressed && !low) 0.96f else 1f,
        animationSpec = ArthaMotion.spatial(),
        label = "bounce",
    )
    this
        .scale(scale)
        .clickable(interactionSource = interaction, indication = LocalIndication.current, onClick = onClick)
}
