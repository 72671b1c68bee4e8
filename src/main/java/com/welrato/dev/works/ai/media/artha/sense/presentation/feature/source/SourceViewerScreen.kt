/*
 * Shows one extracted source as a read-only page. A top bar holds a back chip, a type icon, the
 * title and a More chip; a scrolling list holds a meta strip and the text as paragraph cards; a
 * bottom bar of three actions is pinned below the list. SourceViewerScreen collects the view
 * model's state and hands slices of it to private composables, and passes the navigation callbacks
 * straight through to the chips and pills. The text is split by splitParagraphs. Each card runs
 * its own staggered fade-in, and the word count animates unless animation intensity is LOW.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.source

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.Article
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ChipKind
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ChipTag
import com.welrato.dev.works.ai.media.artha.sense.presentation.navigation.heroElement
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.AnimationIntensity
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaMotion
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.LocalAnimationIntensity
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.bounceClick
import kotlinx.coroutines.delay
import org.koin.compose.viewmodel.koinViewModel

/**
 * Entry composable; the view model defaults to one resolved by Koin, so callers normally pass only
 * the four callbacks, which this screen invokes but never interprets.
 */
@Composable
fun SourceViewerScreen(
    onBack: () -> Unit,
    onSummarize: () -> Unit,
    onTranslate: () -> Unit,
    onChat: () -> Unit,
    viewModel: SourceViewerViewModel = koinViewModel(),
) {
    // Collection follows the lifecycle, so state updates are not collected while the screen is
    // below the started state; every field read below comes from this one snapshot.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val a = MaterialTheme.arthaColors

    // Split once per text change.
    val paragraphs = remember(state.text) { splitParagraphs(state.text) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(a.backdropTop, a.backdropBottom),
                ),
            ),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopBar(
                id = state.id,
                type = state.type,
                title = state.title,
                onBack = onBack,
            )

            // weight(1f) gives the list whatever height is left after the top bar and the bottom
            // bar, which keeps the action bar pinned while the content scrolls.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(
                    start = 20.dp,
                    top = 4.dp,
                    end = 20.dp,
                    bottom = 24.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                item {
                    MetaStrip(typeLabel = state.sourceTypeLabel, wordCountValue = state.wordCountValue)
                }
                // All paragraphs sit in a single lazy item, so every card composes at once when
                // this item is shown, and each card's fade-in starts at that moment.
                item {
                    // Blank text also makes splitParagraphs return an empty list, so this check
                    // shows the placeholder instead of an empty column.
                    if (state.text.isBlank()) {
                        EmptyText()
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            paragraphs.forEachIndexed { index, paragraph ->
                                ParagraphBlock(text = paragraph, index = index)
                            }
                        }
                    }
                }
            }

            // Placed after the weighted list in the same Column, so it is measured at its own
            // height and always sits at the bottom edge.
            BottomActionBar(
                onSummarize = onSummarize,
                onTranslate = onTranslate,
                onChat = onChat,
            )
        }
    }
}

// ── Top bar ────────────────────────────────────────────────────────────────────

@Composable
private fun TopBar(
    id: Long,
    type: SourceType?,
    title: String,
    onBack: () -> Unit,
) {
    // The hero keys below embed the source id, so each source's icon and title get keys that
    // differ from those of other sources; the 40 dp top padding leaves room above the row.
    val a = MaterialTheme.arthaColors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 40.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Back — hairline chip.
        HairlineChip(
            icon = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Back",
            onClick = onBack,
        )

        // Source icon tile, a shared-transition hero element.
        Box(
            modifier = Modifier
                .heroElement("source-icon-$id")
                .size(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(a.chipSecondaryBg),
            contentAlignment = Alignment.Center,
        ) {
            // A null type falls back to Text, so an unknown type still shows the article glyph
            // rather than no icon.
            Icon(
                imageVector = SourceTypeIcon(type ?: SourceType.Text),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = a.secondary,
            )
        }

        // Title, a shared-transition hero element.
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .heroElement("source-title-$id"),
        )

        // More — hairline chip with no action.
        HairlineChip(
            icon = Icons.Rounded.MoreVert,
            contentDescription = "More",
            onClick = {},
        )
    }
}

/** Map a [SourceType] to its glyph. */
private fun SourceTypeIcon(type: SourceType): ImageVector = when (type) {
    // The when has no else branch, so adding a SourceType entry stops this from compiling until it
    // is mapped; Pdf and Doc share one glyph, and Text and Xml share another.
    SourceType.Pdf, SourceType.Doc -> Icons.Rounded.PictureAsPdf
    SourceType.Image -> Icons.Rounded.Image
    SourceType.Audio -> Icons.Rounded.Mic
    SourceType.Video -> Icons.Rounded.Videocam
    SourceType.Text, SourceType.Xml -> Icons.Rounded.Article
    SourceType.Link -> Icons.Rounded.Link
}

/**
 * Internal, so other screens in the module can reuse it: a 42 dp square with 14 dp corners, a
 * surface fill and a 1 dp hairline border, with the click routed through bounceClick.
 */
@Composable
internal fun HairlineChip(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    val a = MaterialTheme.arthaColors
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, a.hairline, shape)
            // Shared press feedback.
            .bounceClick(onClick = { onClick() }),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(20.dp),
            tint = a.textMuted,
        )
    }
}

// ── Meta strip ─────────────────────────────────────────────────────────────────

@Composable
private fun MetaStrip(typeLabel: String, wordCountValue: Int) {
    val a = MaterialTheme.arthaColors
    // On first composition the animated value starts at the target, so there is no count-up on
    // entry; a later change, for example from 120 to 1250, ticks through the values in between
    // over 700 ms.
    val animatedWordCount by animateIntAsState(
        targetValue = wordCountValue,
        animationSpec = tween(durationMillis = 700, easing = FastOutSlowInEasing),
        label = "wordCount",
    )
    val intensity = LocalAnimationIntensity.current
    // At LOW intensity the target is shown directly; the animation still runs, but its value is
    // ignored.
    val shownWordCount =
        if (intensity == AnimationIntensity.LOW) wordCountValue else animatedWordCount

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A blank label drops both the chip and the separator dot, so the strip then begins with
        // the word count.
        if (typeLabel.isNotBlank()) {
            ChipTag(typeLabel, ChipKind.Accent)
            MetaDot()
        }
        // The comma flag groups digits using the default locale, so 12345 renders as "12,345
        // words" under an English locale.
        Text(
            text = "%,d words".format(shownWordCount),
            style = MaterialTheme.typography.labelMedium,
            color = a.textMuted,
        )
    }
}

/**
 * Draws a 3 dp dot; the pill radius rounds the tiny square into a circle.
 */
@Composable
private fun MetaDot() {
    val a = MaterialTheme.arthaColors
    Box(
        modifier = Modifier
            .size(3.dp)
            .clip(RoundedCornerShape(ArthaRadii.pill))
            .background(a.textDim),
    )
}

// ── Paragraph block ────────────────────────────────────────────────────────────

/**
 * One extracted-text paragraph card. Fades in on mount, staggered by [index];
 * the stagger delay is capped at 400 ms so long documents don't wait long to appear.
 */
@Composable
private fun ParagraphBlock(text: String, index: Int) {
    val a = MaterialTheme.arthaColors
    // Starts at 0, so the card is fully transparent until its effect runs. If the card leaves
    // composition and comes back, this value is recreated and the fade plays again.
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // The delay is 45 ms per index, capped. Index 3 waits 135 ms; index 9 would wait 405 ms
        // and is clamped to 400, so every card from index 9 on appears together.
        delay((index * 45L).coerceAtMost(400L))
        progress.animateTo(1f, ArthaMotion.spatial())
    }

    val cardShape = RoundedCornerShape(ArthaRadii.card)
    // Alpha is applied before clip, background and border, so the whole card, border included,
    // fades as one.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(progress.value)
            .clip(cardShape)
            .background(MaterialTheme.colorScheme.surface, cardShape)
            .border(1.dp, a.hairline, cardShape)
            .padding(16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

@Composable
private fun EmptyText() {
    // Fills the item's width with 48 dp of top padding so the message sits centred below the meta
    // strip.
    val a = MaterialTheme.arthaColors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "No text extracted",
            style = MaterialTheme.typography.bodyMedium,
            color = a.textDim,
        )
    }
}

/**
 * Split the cleaned source text into display paragraphs. Prefers blank-line
 * breaks; if the text has none, falls back to single line breaks so each line
 * still reads as its own block.
 */
private fun splitParagraphs(text: String): List<String> {
    val trimmed = text.trim()
    // Whitespace-only input yields no paragraphs, which matches the isBlank check in the screen.
    if (trimmed.isEmpty()) return emptyList()

    // The pattern matches a blank line: a newline, optional spaces or tabs, then another newline,
    // with an optional carriage return before each newline. For "a\n\n\nb" the first two newlines
    // split it, and trimming turns "\nb" into "b".
    val blocks = trimmed
        .split(Regex("\\r?\\n[\\t ]*\\r?\\n"))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    // More than one block means the text had real blank-line breaks. A single block means it had
    // none, so the per-line split below is tried.
    if (blocks.size > 1) return blocks

    // No blank-line breaks — fall back to per-line blocks.
    val lines = trimmed
        .split(Regex("\\r?\\n"))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    return if (lines.isEmpty()) listOf(trimmed) else lines
}

// ── Bottom action bar ──────────────────────────────────────────────────────────

@Composable
private fun BottomActionBar(
    onSummarize: () -> Unit,
    onTranslate: () -> Unit,
    onChat: () -> Unit,
) {
    // A surface-coloured column whose first child is a 1 dp hairline, so the divider always sits
    // directly above the pills.
    val a = MaterialTheme.arthaColors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface),
    ) {
        // Hairline divider above the bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(a.hairline),
        )
        // Each pill gets weight(1f), so the three split the width equally whatever their label
        // lengths; the 20 dp bottom padding keeps them clear of the screen's bottom edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 12.dp, bottom = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ActionPill(
                icon = Icons.Rounded.AutoAwesome,
                label = "Summarize",
                onClick = onSummarize,
                modifier = Modifier.weight(1f),
            )
            ActionPill(
                icon = Icons.Rounded.Translate,
                label = "Translate",
                onClick = onTranslate,
                modifier = Modifier.weight(1f),
            )
            ActionPill(
                icon = Icons.AutoMirrored.Rounded.Chat,
                label = "Chat",
                onClick = onChat,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * The caller's modifier comes first so its weight applies to the whole pill. Padding follows
 * bounceClick, so the padded area is part of the pressable region.
 */
@Composable
private fun ActionPill(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val a = MaterialTheme.arthaColors
    val pill = RoundedCornerShape(ArthaRadii.pill)
    Column(
        modifier = modifier
            .clip(pill)
            .background(a.chipAccentBg)
            // Shared press feedback.
            .bounceClick(onClick = { onClick() })
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The icon has no content description because the label below already names the action for
        // accessibility.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = a.accent,
        )
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
            color = a.accent,
        )
    }
}
