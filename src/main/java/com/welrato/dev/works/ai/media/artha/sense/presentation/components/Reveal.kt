/*
 * Supplies two Compose modifiers, one for entrance motion and one for a loading shimmer.
 * staggeredEntrance fades and lifts an element into place once, delayed by its index, unless the
 * animation intensity is low. shimmerEffect paints an endlessly sweeping translucent accent
 * gradient behind its content.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.AnimationIntensity
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.LocalAnimationIntensity
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors

/**
 * The start delay is index times delayPerItem: index 4 at the default 45 ms waits 180 ms, then
 * animates for 380 ms.
 */
fun Modifier.staggeredEntrance(index: Int, delayPerItem: Int = 45): Modifier = composed {
    val intensity = LocalAnimationIntensity.current
    // Low animation intensity skips the entrance animation entirely
    if (intensity == AnimationIntensity.LOW) return@composed this
    
    // The remembered progress survives recomposition, and LaunchedEffect(Unit) starts it only on
    // first composition, so each element plays its entrance once.
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        progress.animateTo(
            1f, 
            tween(
                durationMillis = 380, 
                delayMillis = index * delayPerItem, 
                easing = FastOutSlowInEasing
            )
        )
    }
    graphicsLayer {
        alpha = progress.value
        // At progress 0.5 the element is half transparent and sits 13 dp below its final position.
        translationY = (1f - progress.value) * 26.dp.toPx()
    }
}

fun Modifier.shimmerEffect(): Modifier = composed {
    val artha = MaterialTheme.arthaColors
    val transition = rememberInfiniteTransition(label = "shimmer")
    // The offset climbs linearly from 0 to 1000 px every 1200 ms, then jumps back to 0.
    val offset by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmerOffset"
    )
    val colors = listOf(
        artha.accent.copy(alpha = 0.05f),
        artha.accentSoft.copy(alpha = 0.16f),
        artha.accent.copy(alpha = 0.05f)
    )
    drawBehind {
        drawRect(
            brush = Brush.linearGradient(
                colors = colors,
                start = Offset(offset - 300f, 0f),
                end = Offset(offset, size.height)
            )
        )
    }
}
