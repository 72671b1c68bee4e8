/*
 * Shows a centred waiting panel with a rotating, pulsing ring badge, a title, an optional
 * subtitle, a wave progress line and a rotating italic quote. One infinite transition drives both
 * badge animations. A coroutine advances a quote index every few seconds, and AnimatedContent
 * crossfades the quote text whenever that index changes.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import kotlinx.coroutines.delay

/**
 * "AI is doing things" placeholder with a pulsing, spinning badge, rotating
 * calm quotes and the app's wave progress line.
 */
@Composable
fun ArthaThinking(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String = "",
    progress: Float? = null,
) {
    val colors = MaterialTheme.arthaColors
    // Holds an index into THINKING_QUOTES, not the text itself. remember keeps it across
    // recompositions, so the cycle continues instead of starting again at the first quote.
    var quote by remember { mutableIntStateOf(0) }
    // The Unit key starts this loop once, when the panel enters composition. It is cancelled when
    // the panel leaves, so the endless while is bounded by the composable's lifetime.
    LaunchedEffect(Unit) {
        while (true) {
            delay(4200)
            // The modulo wraps the index: with ten quotes, index 9 becomes 0. The list must not be
            // empty, or this divides by zero.
            quote = (quote + 1) % THINKING_QUOTES.size
        }
    }

    val transition = rememberInfiniteTransition(label = "thinking")
    // Scales between 0.92 and 1.08, reversing each 1200 ms leg, so one full breath takes 2400 ms.
    // At 104 dp that is about 95.7 dp to 112.3 dp.
    val pulse by transition.animateFloat(
        initialValue = 0.92f, targetValue = 1.08f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Reverse),
        label = "pulse",
    )
    // Restart jumps from 360 back to 0 degrees. Both angles look the same, so the spin has no
    // visible jump.
    val spin by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(2800, easing = LinearEasing), RepeatMode.Restart),
        label = "spin",
    )

    Column(
        modifier = modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .size(104.dp)
                    .graphicsLayer { scaleX = pulse; scaleY = pulse; rotationZ = spin }
                    .clip(CircleShape)
                    .background(
                        Brush.sweepGradient(
                            listOf(colors.accent.copy(alpha = 0f), colors.accentSoft, colors.accent),
                        ),
                    ),
            )
            // As the later child, this disc draws over the ring. It covers the ring's centre and
            // leaves about a 20 dp band visible on each side.
            Box(
                Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(colors.accentSoft, colors.accent))),
                contentAlignment = Alignment.Center,
            ) {
                // A null content description leaves the icon decorative, so screen readers do not
                // announce it.
                Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(28.dp), tint = colors.accentInk)
            }
        }
        Text(title, style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground, textAlign = TextAlign.Center)
        // This also hides a subtitle that holds only whitespace, not just the empty default.
        if (subtitle.isNotBlank()) {
            Text(subtitle, style = MaterialTheme.typography.bodyMedium,
                color = colors.textMuted, textAlign = TextAlign.Center)
        }
        // A known progress value picks the determinate wave, and null picks the endless one. Both
        // use 70% of the width.
        if (progress != null) {
            ArthaWavyProgress(progress = progress, modifier = Modifier.fillMaxWidth(0.7f))
        } else {
            ArthaIndeterminateWave(modifier = Modifier.fillMaxWidth(0.7f))
        }
        // The fade-in takes 500 ms and the fade-out 300 ms. The old quote is gone before the new
        // one is fully visible.
        AnimatedContent(
            targetState = quote,
            transitionSpec = { fadeIn(tween(500)) togetherWith fadeOut(tween(300)) },
            label = "quote",
        ) { i ->
            Text(
                THINKING_QUOTES[i],
                style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic),
                color = colors.textDim,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
        }
    }
}

/**
 * The quote index above always stays within this list, because the modulo uses its size.
 */
private val THINKING_QUOTES = listOf(
    "Everything here runs privately, on your device.",
    "\"An investment in knowledge pays the best interest.\" — Franklin",
    "Turning noise into meaning, one token at a time…",
    "\"Simplicity is the ultimate sophistication.\" — da Vinci",
    "Your words never leave this phone.",
    "\"Patience is bitter, but its fruit is sweet.\" — Aristotle",
    "Reading between the lines…",
    "\"The art of knowing is knowing what to ignore.\"",
    "Good things take a moment.",
    "\"Knowledge speaks, but wisdom listens.\"",
)
