/*
 * Renders the home screen from the state held by HomeViewModel. It reads the view model's state in
 * a lifecycle-aware way and asks it to refresh each time the screen resumes. Each recent source
 * becomes a card whose taps call back into the view model before the caller's navigation callbacks
 * run. Navigation is left entirely to the lambdas passed in. The extension functions at the end
 * turn the domain enums SourceType and SourceStatus into the icon, badge text and chip kind that
 * each card shows.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.home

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Article
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceStatus
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.BrandMark
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ChipKind
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ImportTile
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.PremiumCard
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.SectionLabel
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.SourceListCard
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.SourceRowUi
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.bounceClick
import org.koin.compose.viewmodel.koinViewModel

/**
 * Home screen: a header, a hero card with a "New source" action, a grid of import
 * tiles, the "Recents" list driven by [HomeViewModel] and a floating "Ask AI" chip.
 *
 * The view model is resolved through Koin via [koinViewModel].
 */
@Composable
fun HomeScreen(
    onNewSource: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSource: () -> Unit = {},
    onOpenChat: () -> Unit = {},
    viewModel: HomeViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // list doesn't take in updates in the background. Each new emission recomposes the screen with
    // the latest recents.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The app-specific colour set is read from the theme once and shared by the backdrop and the
    // chip below.
    val a = MaterialTheme.arthaColors

    // Refresh Recents every time Home returns to the foreground.
    LifecycleResumeEffect(Unit) {
        // A Unit key keeps one effect for the screen's lifetime, and its body runs on every
        // ON_RESUME, including the first. Recents therefore load on first display and reload after
        // returning from the viewer, the chat or settings.
        viewModel.refresh()
        // The effect block must end with onPauseOrDispose. Nothing is started here that needs
        // undoing on pause, so it is empty.
        onPauseOrDispose { }
    }

    // Backdrop gradient with the chat chip pinned bottom-right.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(a.backdropTop, a.backdropBottom)),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fixed items come first, then one card per recent source. spacedBy puts 20dp between
        // every pair of items, including around the trailing spacer.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item { HomeHeader(onOpenSettings = onOpenSettings) }

            item { HeroCard(onNewSource = onNewSource) }

            item { SectionLabel("Import a source") }

            // The tile grid calls the same onNewSource callback as the hero card's button.
            item { ImportGrid(onPick = onNewSource) }

            item { SectionLabel("Recents") }

            // Keys tie each card to its source id, so a refresh or deletion that reorders the list
            // keeps item state with the right source. Ids must be unique, because LazyColumn
            // rejects duplicate keys. The index is ignored. meta shows the raw enum name, for
            // example "Pdf" for SourceType.Pdf.
            itemsIndexed(
                items = state.recents,
                key = { _, s -> s.id },
            ) { _, recent ->
                SourceListCard(
                    SourceRowUi(
                        id = recent.id,
                        title = recent.title,
                        meta = recent.type.name,
                        icon = recent.type.icon(),
                        badge = recent.status.label(),
                        badgeKind = recent.status.chip(),
                    ),
                    onClick = {
                        // Make this entry the current source before the viewer opens.
                        viewModel.open(recent.id)
                        onOpenSource()
                    },
                    onLongClick = { viewModel.requestDelete(recent) },
                )
            }

            // Keeps the last card clear of the floating chip.
            item { Spacer(Modifier.height(64.dp)) }
        }

        // Floating "Ask AI" chip.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp)
                .clip(RoundedCornerShape(ArthaRadii.pill))
                .background(Brush.horizontalGradient(listOf(a.accentSoft, a.accent)))
                .bounceClick { onOpenChat() }
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chip pads 20dp outside its clip, so that margin can't be tapped. The inner
            // 18dp/14dp padding sits inside bounceClick, so the whole pill responds. The icon has
            // no content description because the "Ask AI" text beside it already labels the chip.
            Icon(
                Icons.Rounded.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = a.accentInk,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "Ask AI",
                style = MaterialTheme.typography.titleSmall,
                color = a.accentInk,
            )
        }
    }
}

/**
 * The text column takes weight(1f), so it absorbs the free width and pushes the settings button to
 * the row's end.
 */
@Composable
private fun HomeHeader(onOpenSettings: () -> Unit) {
    val a = MaterialTheme.arthaColors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrandMark(size = 46.dp)
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
        ) {
            Text(
                "Artha",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Text(
                "Decode the world around you",
                style = MaterialTheme.typography.bodySmall,
                color = a.textDim,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // Clipping before background and border gives all three the same 14dp corners. bounceClick
        // comes after them, so the tap area is the full 42dp square.
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, a.hairline, RoundedCornerShape(14.dp))
                .bounceClick(onClick = onOpenSettings),
            contentAlignment = Alignment.Center,
        ) {
            // This icon carries the "Settings" description because the button has no visible text.
            Icon(
                Icons.Rounded.Settings,
                contentDescription = "Settings",
                modifier = Modifier.size(20.dp),
                tint = a.textMuted,
            )
        }
    }
}

/**
 * The card stacks an eyebrow label, a headline and a description with fixed spacers between them,
 * then ends with the full-width call to action that starts the new-source flow.
 */
@Composable
private fun HeroCard(onNewSource: () -> Unit) {
    val a = MaterialTheme.arthaColors
    // PremiumCard's content slot receives the children in order, so moving a line here changes
    // their vertical order on the card.
    PremiumCard {
        Text(
            "TODAY",
            style = MaterialTheme.typography.labelMedium,
            color = a.secondary,
            letterSpacing = 2.4.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "Make sense of anything.",
            style = MaterialTheme.typography.displaySmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Import audio, video, images, PDFs or text — then summarize, translate and " +
                "chat with it, privately on your device.",
            style = MaterialTheme.typography.bodyMedium,
            color = a.textMuted,
        )
        Spacer(Modifier.height(16.dp))
        PrimaryCta(text = "New source", icon = Icons.Rounded.Add, onClick = onNewSource)
    }
}

/**
 * The button is a full-width pill with the same accent gradient as the floating chip. Its padding
 * comes after bounceClick, so the 14dp vertical padding is part of the tappable area.
 */
@Composable
private fun PrimaryCta(text: String, icon: ImageVector, onClick: () -> Unit) {
    val a = MaterialTheme.arthaColors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ArthaRadii.pill))
            .background(Brush.horizontalGradient(listOf(a.accentSoft, a.accent)))
            .bounceClick(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
            color = a.accentInk,
        )
        // In a Row only the width of this square spacer matters, giving an 8dp gap between label
        // and icon. Its 8dp height is below the 18dp icon height, so it adds nothing to the row
        // height.
        Spacer(Modifier.size(8.dp))
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = a.accentInk)
    }
}

/**
 * Grid of quick-add import tiles, three per row. Every tile opens the same import
 * picker; the type label is only shown, not passed on.
 */
@Composable
private fun ImportGrid(onPick: () -> Unit) {
    // The list is rebuilt on every recomposition. Its order sets the grid order, read row by row.
    val tiles = listOf(
        TileSpec(Icons.Rounded.PictureAsPdf, "PDF / Doc"),
        TileSpec(Icons.Rounded.Image, "Image"),
        TileSpec(Icons.Rounded.Mic, "Audio"),
        TileSpec(Icons.Rounded.Videocam, "Video"),
        TileSpec(Icons.Rounded.Article, "Text"),
        TileSpec(Icons.Rounded.Link, "Link"),
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // chunked(3) splits the six specs into two rows of three. With seven specs it would give
        // rows of 3, 3 and 1, and the lone tile would stretch across the whole row.
        tiles.chunked(3).forEach { rowTiles ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) shares the row width equally after the two 12dp gaps. In a full row
                // each tile gets (width − 24dp) / 3.
                rowTiles.forEach { spec ->
                    ImportTile(
                        icon = spec.icon,
                        label = spec.label,
                        onClick = onPick,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * This is an exhaustive when with no else branch, so adding a SourceType constant won't compile
 * until it gets an icon here. Doc shares the PDF icon, and Xml shares the text icon.
 */
internal fun SourceType.icon(): ImageVector = when (this) {
    SourceType.Pdf -> Icons.Rounded.PictureAsPdf

    SourceType.Doc -> Icons.Rounded.PictureAsPdf

    SourceType.Image -> Icons.Rounded.Image

    SourceType.Audio -> Icons.Rounded.Mic

    SourceType.Video -> Icons.Rounded.Videocam

    SourceType.Text -> Icons.Rounded.Article

    SourceType.Xml -> Icons.Rounded.Article

    SourceType.Link -> Icons.Rounded.Link
}

/**
 * This is the badge text on a recent card. Processing is shown as "Working", not by its enum name.
 */
internal fun SourceStatus.label(): String = when (this) {
    SourceStatus.Ready -> "Ready"

    SourceStatus.Processing -> "Working"

    SourceStatus.Failed -> "Failed"
}

/**
 * This chooses the badge's chip style and pairs one-to-one with label(). Like label(), it is
 * exhaustive, so a new SourceStatus needs an entry in both.
 */
internal fun SourceStatus.chip(): ChipKind = when (this) {
    SourceStatus.Ready -> ChipKind.Success

    SourceStatus.Processing -> ChipKind.Accent

    SourceStatus.Failed -> ChipKind.Secondary
}
