/*
 * Renders a long-running processing run from the state flow of ProcessingViewModel, which is
 * collected once at the top and passed down as plain values to the private composables below. The
 * screen itself stays stateless about the run: the ring, title, subtitle, step checklist, quote
 * and elapsed strip each redraw from the current snapshot. A keyed effect watches the completion
 * flag and calls onDone after a short pause. The bottom button's label and callback are chosen
 * from the same snapshot: isComplete wins over error, and error wins over the in-progress case.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.processing

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ArthaGhostButton
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.PremiumCard
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaMotion
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel

/**
 * Processing screen. Shows a rotating glyph ring, the active stage, the step list,
 * rotating quotes while the run is in progress, and the elapsed time.
 */
@Composable
fun ProcessingScreen(
    onBack: () -> Unit,
    onDone: () -> Unit = {},
    viewModel: ProcessingViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // screen stops observing in the background and picks up the latest value when it returns.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val a = MaterialTheme.arthaColors

    // When the pipeline finishes, give the completed checklist a beat to register, then call onDone.
    LaunchedEffect(state.isComplete) {
        // The effect restarts each time isComplete changes, including the first composition with
        // false, so this check keeps it from firing early; if the flag flips back within 700 ms,
        // the coroutine is cancelled and onDone is not called.
        if (state.isComplete) {
            delay(700)
            onDone()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(a.backdropTop, a.backdropBottom))),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .padding(top = 36.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(12.dp))
            // The ring only needs the completion flag; its rotation and pulse run on their own
            // clock.
            PulsingRing(isComplete = state.isComplete)
            Spacer(Modifier.height(28.dp))

            // AnimatedContent compares the title string, so a cross-fade happens only when the
            // text actually changes, not on every state emission.
            AnimatedContent(
                targetState = state.title,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "stageTitle",
            ) { title ->
                Text(
                    title,
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            Spacer(Modifier.height(6.dp))
            AnimatedContent(
                targetState = state.subtitle,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "stageSubtitle",
            ) { subtitle ->
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = a.textMuted,
                    textAlign = TextAlign.Center,
                )
            }
            // A missing model is told in the subtitle; its error says where to get one.
            if (state.needsModel) state.error?.let {
                // Both conditions must hold: an error without needsModel does not show its text
                // here and only affects the quote and the button label.
                Spacer(Modifier.height(10.dp))
                Text(it, style = MaterialTheme.typography.bodySmall, color = a.textDim, textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(28.dp))

            PremiumCard(Modifier.fillMaxWidth()) {
                // Connectors go between rows only, so n steps draw n-1 connectors and an empty
                // list leaves the card empty.
                state.steps.forEachIndexed { i, step ->
                    StepRow(step)
                    if (i != state.steps.lastIndex) StepConnector()
                }
            }

            // Rotating quote, only while the run is still going and has not failed.
            if (!state.isComplete && state.error == null) {
                // Because this branch removes RotatingQuote from composition, its index and timer
                // are dropped; if the branch is entered again, it restarts at the first quote.
                Spacer(Modifier.height(22.dp))
                RotatingQuote(Modifier.fillMaxWidth())
            }

            // Everything above stays anchored to the top; this pushes the elapsed timer and the
            // action button down to the bottom of the screen, away from the step list.
            Spacer(Modifier.weight(1f))

            // The seconds value is shown as given; this screen does not count time itself.
            ElapsedStrip(elapsedSeconds = state.elapsedSeconds, isComplete = state.isComplete)

            Spacer(Modifier.height(14.dp))

            // Complete maps to "View source" and onDone; otherwise the button calls onBack,
            // labelled "Back" after a failure and "Cancel" while running.
            ArthaGhostButton(
                label = when {
                    state.isComplete -> "View source"
                    state.error != null -> "Back"
                    else -> "Cancel"
                },
                onClick = if (state.isComplete) onDone else onBack,
            )
        }
    }
}

// Quotes shown one at a time, changing every few seconds while the run is in progress.
private val PROCESSING_QUOTES = listOf(
    "Everything runs privately, on your device.",
    "Your audio never leaves this phone.",
    "Good things take a moment — hang tight.",
    "Turning sound into meaning, one word at a time…",
    "\"Patience is bitter, but its fruit is sweet.\" — Aristotle",
    "No cloud, no accounts — just your device working for you.",
)

/**
 * Cycles through PROCESSING_QUOTES on a fixed 4 s cadence; the timer lives in a
 * LaunchedEffect(Unit), so it runs once per entry into composition and is cancelled when the quote
 * leaves the screen.
 */
@Composable
private fun RotatingQuote(modifier: Modifier = Modifier) {
    val a = MaterialTheme.arthaColors
    // The index is remembered, so it survives recomposition but not removal from composition.
    var quote by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        // Wait 4s after first load before the first rotation.
        delay(4000)
        while (true) {
            // The modulo wraps the index, so with six quotes it goes 4 → 5 → 0 and never reads
            // past the end of the list.
            quote = (quote + 1) % PROCESSING_QUOTES.size
            delay(4000)
        }
    }
    AnimatedContent(
        targetState = quote,
        modifier = modifier,
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = "processingQuote",
    ) { index ->
        Text(
            PROCESSING_QUOTES[index],
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            style = MaterialTheme.typography.bodyMedium.copy(
                fontStyle = FontStyle.Italic,
            ),
            color = a.textDim,
            textAlign = TextAlign.Center,
        )
    }
}

/** Glyph inside a rotating gradient arc over a soft pulsing haze; the center mark does not rotate. */
@Composable
private fun PulsingRing(isComplete: Boolean) {
    val a = MaterialTheme.arthaColors
    // Both the rotation and the pulse come from one infinite transition and keep running even
    // after completion; only the center glyph reacts to isComplete.
    val transition = rememberInfiniteTransition(label = "ring")
    // With Restart mode, each 2600 ms lap jumps from 360 back to 0, which draws identically, so
    // the spin looks continuous.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart),
        label = "rotation",
    )
    // With Reverse mode, the haze grows from 0.94 to 1.06 over 1200 ms and then shrinks back,
    // giving a 2400 ms breathing cycle.
    val pulse by transition.animateFloat(
        initialValue = 0.94f,
        targetValue = 1.06f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Reverse),
        label = "pulse",
    )

    // The haze box is size + 26 = 182 dp before scaling, so the pulse moves it between about 171
    // dp and 193 dp behind the 156 dp arc and the 96 dp mark.
    val size = 156.dp
    Box(contentAlignment = Alignment.Center) {
        // Soft pulse haze behind everything.
        Box(
            Modifier
                .size(size + 26.dp)
                .scale(pulse)
                .clip(RoundedCornerShape(ArthaRadii.pill))
                .background(a.chipAccentBg),
        )
        // Rotating arc.
        Canvas(Modifier.size(size).rotate(rotation)) {
            // The arc is inset by half the stroke so the stroke stays inside the canvas: at 156 dp
            // with an 8 dp stroke, the oval starts at 4 dp and is 148 dp across. The sweep
            // gradient spreads its three colors over the full circle, so the arc starts
            // transparent at 0° and has almost reached the full accent by its 300° end, with a 60°
            // gap.
            val stroke = 8.dp.toPx()
            drawArc(
                brush = Brush.sweepGradient(
                    colors = listOf(a.accent.copy(alpha = 0f), a.accentSoft, a.accent),
                ),
                startAngle = 0f,
                sweepAngle = 300f,
                useCenter = false,
                topLeft = Offset(stroke / 2f, stroke / 2f),
                size = Size(this.size.width - stroke, this.size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        // Brand mark.
        Box(
            Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(ArthaRadii.pill))
                .background(Brush.linearGradient(listOf(a.accentSoft, a.accent))),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph cross-fades from the waveform icon to a check when the run completes; it
            // sits outside the rotated canvas, so it stays upright.
            AnimatedContent(
                targetState = isComplete,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "ringGlyph",
            ) { done ->
                Icon(
                    imageVector = if (done) Icons.Rounded.Check else Icons.Rounded.GraphicEq,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = a.accentInk,
                )
            }
        }
    }
}

/**
 * Lays out a status icon, a label that takes the free width, and a detail text at the end; the
 * label is dimmed only while the step is Pending, and the detail color follows all three statuses.
 */
@Composable
private fun StepRow(step: ProcessingStep) {
    val a = MaterialTheme.arthaColors
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepStatusIcon(step.status)
        Spacer(Modifier.width(14.dp))
        Text(
            step.label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
            color = if (step.status == StepStatus.Pending) a.textDim else MaterialTheme.colorScheme.onSurface,
        )
        Text(
            step.detail,
            style = MaterialTheme.typography.labelMedium,
            color = when (step.status) {
                StepStatus.Pending -> a.textDim
                StepStatus.Done -> a.success
                StepStatus.Active -> a.accent
            },
        )
    }
}

/**
 * The outer 26 dp box fixes the slot size while the inner icon is 18, 20 or 26 dp, so rows do not
 * shift when a step changes status.
 */
@Composable
private fun StepStatusIcon(status: StepStatus) {
    val a = MaterialTheme.arthaColors
    Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
        when (status) {
            StepStatus.Pending -> Box(
                Modifier.size(18.dp)
                    .clip(RoundedCornerShape(ArthaRadii.pill))
                    .border(1.5.dp, a.hairline, RoundedCornerShape(ArthaRadii.pill)),
            )
            StepStatus.Active -> CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.5.dp,
                color = a.accent,
            )
            StepStatus.Done -> {
                // The Animatable is created when the Done branch enters composition, so the pop
                // from 0.4 to full scale plays once as the step turns Done; the effect's Unit key
                // keeps it from replaying on later recompositions.
                val pop = remember { Animatable(0.4f) }
                LaunchedEffect(Unit) { pop.animateTo(1f, ArthaMotion.spatial()) }
                Box(
                    Modifier
                        .size(26.dp)
                        .scale(pop.value)
                        .clip(RoundedCornerShape(ArthaRadii.pill))
                        .background(a.chipSuccessBg),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = "Done",
                        modifier = Modifier.size(16.dp),
                        tint = a.success,
                    )
                }
            }
        }
    }
}

@Composable
private fun StepConnector() {
    val a = MaterialTheme.arthaColors
    Box(
        Modifier
            .padding(start = 12.dp)
            .width(2.dp)
            .height(14.dp)
            .clip(RoundedCornerShape(ArthaRadii.pill))
            .background(a.hairline),
    )
}

/** "Elapsed 0:42" → "Completed in 0:42" once the run finishes — same elapsed number. */
@Composable
private fun ElapsedStrip(elapsedSeconds: Int, isComplete: Boolean) {
    val a = MaterialTheme.arthaColors
    val mins = elapsedSeconds / 60
    val secs = elapsedSeconds % 60
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (isComplete) "Completed in" else "Elapsed",
            style = MaterialTheme.typography.labelMedium,
            color = a.textDim,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "%d:%02d".format(mins, secs),
            style = MaterialTheme.typography.titleMedium.copy(
                fontWeight = FontWeight.SemiBold,
                fontFeatureSettings = "tnum",
            ),
            color = if (isComplete) a.success else a.accent,
            letterSpacing = 0.5.sp,
        )
    }
}
