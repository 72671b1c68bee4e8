/*
 * Renders summarising of the current source as one lazy list over a gradient: the top bar always
 * comes first, and the rest depends on state.phase. In Config, the language pills and rules field
 * send every change straight to setLang and setRules, and the button calls generate. Loading shows
 * a thinking indicator, Summary shows text that grows while streaming, and Error offers Retry or
 * Reconfigure. The screen leaves only through the three callbacks. The injected TTS controller is
 * read only inside the listen card, so speech state changes do not recompose the rest of the
 * screen.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsController
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.source.HairlineChip
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ArthaGhostButton
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ArthaPrimaryButton
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ArthaThinking
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.PremiumCard
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.bounceClick
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Summary of the active source, driven by [SummaryViewModel] through [SummaryPhase]: options,
 * the model warming up, the streamed summary (with a listen control on [TtsController]) or an error.
 */
@Composable
fun SummaryScreen(
    onBack: () -> Unit,
    onChat: () -> Unit,
    onTranslate: () -> Unit,
    viewModel: SummaryViewModel = koinViewModel(),
    tts: TtsController = koinInject(),
) {
    // Collection pauses while the screen is below STARTED, so a summary streaming in the
    // background is picked up on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val a = MaterialTheme.arthaColors

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(a.backdropTop, a.backdropBottom))),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item { SummaryTopBar(state.title, state.sourceTypeLabel, onBack) }
            // Each phase adds its own items after the top bar, so a phase change replaces
            // everything below the title.
            when (state.phase) {
                SummaryPhase.Config -> item {
                    ConfigCard(
                        state = state,
                        onLang = viewModel::setLang,
                        onRules = viewModel::setRules,
                        onGenerate = viewModel::generate,
                    )
                }
                SummaryPhase.Loading -> item {
                    ArthaThinking(state.statusLabel, Modifier.fillMaxWidth(), "On-device · ${state.title}")
                }
                SummaryPhase.Summary -> {
                    // The card is recomposed with the longer text on each streamed update, and its
                    // heading switches once streaming ends.
                    item { SummaryCard(state.summary, state.streaming) }
                    // Listening and the follow-up actions wait for the whole summary.
                    if (!state.streaming) {
                        // The full summary is handed over so that toggle always speaks the
                        // finished text rather than a partial stream.
                        item { ListenControl(tts, state.summary) }
                        item {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                ArthaPrimaryButton("Chat about it", onChat)
                                ArthaGhostButton("Translate", onTranslate)
                                // Reconfigure goes to the same view-model call as the error card's
                                // button.
                                ArthaGhostButton("Reconfigure", viewModel::reconfigure)
                            }
                        }
                    }
                }
                SummaryPhase.Error -> item {
                    // A null error shows as empty text, but the card and both buttons still
                    // appear.
                    ErrorCard(
                        error = state.error.orEmpty(),
                        onRetry = viewModel::retry,
                        onReconfigure = viewModel::reconfigure,
                    )
                }
            }
        }
    }
}

/**
 * Back chip, the "Summary" heading and a one-line subtitle built from the non-blank parts. For
 * example, ("Notes", "PDF") gives "Notes · PDF", ("Notes", "") gives "Notes", and two blanks give
 * no subtitle at all.
 */
@Composable
private fun SummaryTopBar(title: String, typeLabel: String, onBack: () -> Unit) {
    val a = MaterialTheme.arthaColors
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HairlineChip(Icons.AutoMirrored.Rounded.ArrowBack, "Back", onBack)
        Spacer(Modifier.width(14.dp))
        // The weight gives the column the rest of the row, so a long subtitle is ellipsized
        // instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(
                "Summary",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onBackground,
            )
            // A blank label (no source) leaves only the title.
            val subtitle = listOf(title, typeLabel).filter { it.isNotBlank() }.joinToString(" · ")
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = a.textDim,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Small uppercase, letter-spaced heading used above each card's content.
 */
@Composable
private fun Label(text: String) {
    Text(
        text.uppercase(),
        color = MaterialTheme.arthaColors.textDim,
        style = MaterialTheme.typography.labelSmall,
        letterSpacing = 1.6.sp,
    )
}

/**
 * A controlled form: the pills and the text field show only what the state holds, so every tap and
 * keystroke goes through the view model and comes back as new state.
 */
@Composable
private fun ConfigCard(
    state: SummaryUiState,
    onLang: (String) -> Unit,
    onRules: (String) -> Unit,
    onGenerate: () -> Unit,
) {
    val a = MaterialTheme.arthaColors
    PremiumCard {
        Label("Output language")
        Spacer(Modifier.height(10.dp))
        // Matched by code; the empty code is the original language.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection compares codes, not names, and a tap sends the code, so two languages with
            // the same name stay distinct.
            items(state.languages) { lang ->
                val selected = lang.code == state.langCode
                // Clip comes first so the background and the press ripple are rounded. Padding
                // comes last, inside the click area, so the whole pill responds to a tap.
                Text(
                    lang.name,
                    modifier = Modifier
                        .clip(RoundedCornerShape(ArthaRadii.pill))
                        .background(if (selected) a.chipAccentBg else MaterialTheme.colorScheme.surface)
                        .border(1.dp, if (selected) a.accent else a.hairline, RoundedCornerShape(ArthaRadii.pill))
                        .bounceClick { onLang(lang.code) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = if (selected) a.accent else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        Label("Extra rules")
        Spacer(Modifier.height(10.dp))
        // Because value is state.rules, text typed here appears only after onRules has stored it.
        OutlinedTextField(
            value = state.rules,
            onValueChange = onRules,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("e.g. Focus on dates and numbers") },
        )
        Spacer(Modifier.height(18.dp))
        ArthaPrimaryButton("Generate summary", onGenerate)
    }
}

/**
 * While streaming, the heading reads "Writing…" and an "On-device" note sits below the growing
 * text.
 */
@Composable
private fun SummaryCard(summary: String, streaming: Boolean) {
    val a = MaterialTheme.arthaColors
    PremiumCard {
        Label(if (streaming) "Writing…" else "Summary")
        Spacer(Modifier.height(10.dp))
        Text(summary, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
        if (streaming) {
            Spacer(Modifier.height(8.dp))
            Text("On-device", color = a.textDim, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Reads [text] aloud through [tts]: play or stop, previous and next chunk, and the chunk count. */
@Composable
private fun ListenControl(tts: TtsController, text: String) {
    // Only this card collects the controller's state, so the speaking flag, chunk position and
    // error recompose just this card.
    val t by tts.state.collectAsStateWithLifecycle()
    val a = MaterialTheme.arthaColors
    PremiumCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon and label follow speaking, and the same toggle call both starts and stops
            // speech.
            HairlineChip(
                if (t.speaking) Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
                if (t.speaking) "Stop listening" else "Listen",
            ) { tts.toggle(text) }
            Spacer(Modifier.width(10.dp))
            HairlineChip(Icons.Rounded.SkipPrevious, "Previous chunk") { tts.previous() }
            Spacer(Modifier.width(10.dp))
            HairlineChip(Icons.Rounded.SkipNext, "Next chunk") { tts.next() }
            Spacer(Modifier.width(14.dp))
            // chunkIndex counts from zero, so index 2 of 5 reads "Chunk 3 of 5".
            Text(
                "Chunk ${t.chunkIndex + 1} of ${t.chunkCount}",
                color = a.textMuted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The error line is added under the controls only while the controller reports one.
        t.error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = a.secondary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Shown for a failed run: the message, then Retry, which repeats the request, and Reconfigure,
 * which goes back to the options.
 */
@Composable
private fun ErrorCard(error: String, onRetry: () -> Unit, onReconfigure: () -> Unit) {
    val a = MaterialTheme.arthaColors
    PremiumCard {
        Label("Couldn't summarize")
        Spacer(Modifier.height(10.dp))
        // With needsModel this already names Offline models, since the screen has no route there.
        Text(error, color = a.secondary, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(18.dp))
        ArthaPrimaryButton("Retry", onRetry)
        Spacer(Modifier.height(10.dp))
        ArthaGhostButton("Reconfigure", onReconfigure)
    }
}
