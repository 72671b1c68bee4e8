/*
 * Draws two animated wavy progress indicators on a Compose Canvas, one determinate and one
 * indeterminate. Each runs its own infinite transition that sweeps a phase from 0 to TWO_PI
 * linearly and restarts. Every frame rebuilds a sine path from that phase, so the wave appears to
 * travel. ArthaWavyProgress clamps its fraction, draws a straight track for the unfilled part,
 * then the wave and a round head up to the filled width; ArthaIndeterminateWave draws the wave
 * over the full width.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import kotlin.math.PI
import kotlin.math.sin

/**
 * Kept as a Float so it serves both as the phase target and as the radians per wavelength in the
 * sine argument.
 */
private const val TWO_PI = (2.0 * PI).toFloat()

@Composable
fun ArthaWavyProgress(progress: Float, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.arthaColors

    // Wave motion phase, animated to flow indefinitely along the fill.
    val transition = rememberInfiniteTransition(label = "wavy")
    // Phase goes from 0 to TWO_PI every 1100 ms; because sine repeats every TWO_PI, the restart
    // back to 0 leaves the curve unchanged.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = TWO_PI,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase"
    )

    // Out-of-range input is pinned, so 1.3 draws a full wave and -0.2 draws only the track.
    val clamped = progress.coerceIn(0f, 1f)
    val track = colors.chipAccentBg
    val soft = colors.accentSoft
    val accent = colors.accent

    Canvas(modifier = modifier
        .fillMaxWidth()
        .height(12.dp)) {
        val width = size.width
        val centerY = size.height / 2f
        val strokePx = 5.dp.toPx()
        val filledWidth = clamped * width

        // Unfilled straight track.
        if (filledWidth < width) {
            // Skipped at full progress, where filledWidth equals width and the wave covers
            // everything.
            drawLine(
                color = track,
                start = Offset(filledWidth.coerceAtLeast(0f), centerY),
                end = Offset(width, centerY),
                strokeWidth = strokePx,
                cap = StrokeCap.Round
            )
        }

        // With nothing filled, only the track is drawn; the wave and head are skipped.
        if (clamped <= 0f) return@Canvas

        // Half the height minus half the stroke keeps the wave's stroke inside the canvas: a 12.dp
        // height and a 5.dp stroke give 6 - 2.5 = 3.5.dp.
        val amplitude = (size.height / 2f - strokePx / 2f).coerceAtLeast(0f)
        val wavelength = 20.dp.toPx()

        val path = Path()
        // Pixels between path samples; the last sample can fall up to one step short of
        // filledWidth.
        val step = 3f
        var x = 0f
        path.moveTo(0f, centerY)
        while (x <= filledWidth) {
            // One full cycle per wavelength: at x equal to 10.dp the angle is PI plus phase, half
            // a wave along.
            val y = centerY + amplitude * sin((x / wavelength) * TWO_PI + phase)
            path.lineTo(x, y)
            x += step
        }
        // Gradient from soft accent to solid accent across the filled region.
        drawPath(
            path = path,
            brush = Brush.horizontalGradient(listOf(soft, accent)),
            style = Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )

        // Rounded head at the leading edge of the filled wave.
        val headY = centerY + amplitude * sin((filledWidth / wavelength) * TWO_PI + phase)
        // Centered exactly at filledWidth using the same sine formula, so it sits on the wave even
        // when sampling stopped short of that point.
        drawCircle(
            color = accent,
            radius = strokePx * 0.9f,
            center = Offset(filledWidth, headY)
        )
    }
}

/** Indeterminate counterpart: an infinitely flowing wave along the full width. */
@Composable
fun ArthaIndeterminateWave(modifier: Modifier = Modifier) {
    val colors = MaterialTheme.arthaColors
    val transition = rememberInfiniteTransition(label = "indetWave")
    // Same sweep as the determinate bar but in 900 ms, so this wave travels faster.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = TWO_PI,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase"
    )
    val soft = colors.accentSoft
    val accent = colors.accent

    Canvas(modifier = modifier
        .fillMaxWidth()
        .height(12.dp)) {
        val width = size.width
        val centerY = size.height / 2f
        val strokePx = 5.dp.toPx()
        val amplitude = (size.height / 2f - strokePx / 2f).coerceAtLeast(0f)
        val wavelength = 20.dp.toPx()

        val path = Path()
        val step = 3f
        var x = 0f
        path.moveTo(0f, centerY)
        while (x <= width) {
            val y = centerY + amplitude * sin((x / wavelength) * TWO_PI + phase)
            path.lineTo(x, y)
            x += step
        }
        // Gradient runs soft, accent, soft across the full width.
        drawPath(
            path = path,
            brush = Brush.horizontalGradient(listOf(soft, accent, soft)),
            style = Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    }
}
