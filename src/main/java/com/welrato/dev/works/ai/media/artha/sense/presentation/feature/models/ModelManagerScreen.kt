/*
 * Renders the offline model screen from one state stream collected from the view model, laid out
 * as three sections (speech, language, voice) that each turn their ModelRow list into cards. Each
 * card picks its right-hand control and the optional strip below it by switching on the row's
 * ModelStatus. When the view model changes a status, the same card recomposes in place. Every user
 * action goes back to the view model as download, setActive or delete, called with the row's id;
 * retry after a failure reuses download. The small helpers at the end map a ModelKind to an icon
 * and format byte counts in 2^20-byte units.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.models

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.VolumeUp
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ArthaWavyProgress
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ChipKind
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ChipTag
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.PremiumCard
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.bounceClick

/**
 * The offline model manager. Lists speech, language and voice models and
 * lets the user download (with wavy progress), set active, or delete each one.
 */
@Composable
fun ModelManagerScreen(
    onBack: () -> Unit,
    viewModel: ModelManagerViewModel = koinViewModel(),
) {
    // With its default setting, collectAsStateWithLifecycle only collects while the lifecycle is
    // at least STARTED, so updates pause while the screen is in the background. Each new state
    // value recomposes the list.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val a = MaterialTheme.arthaColors

    // The gradient backdrop fills the screen behind the list, so the list's padded edges and empty
    // space show the themed gradient.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(a.backdropTop, a.backdropBottom))),
        contentAlignment = Alignment.TopStart,
    ) {
        // Every section header, note and card is a separate lazy item, so the spacedBy gap also
        // falls between a label and its first card.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The top bar scrolls away with the content because it is the first list item rather
            // than a fixed header.
            item { TopBar(onBack = onBack) }
            item { Intro() }

            item { Spacer(Modifier.height(4.dp)) }
            item { SectionLabel("Speech") }
            // Keys come from displayName, and LazyColumn throws on duplicate keys across the whole
            // list, so display names must be unique across all three sections, not just within
            // one. The keys also keep each card tied to its row when the list reorders.
            items(state.speechModels, key = { it.displayName }) { row ->
                ModelCard(
                    row = row,
                    onDownload = { viewModel.download(row.id) },
                    onSetActive = { viewModel.setActive(row.id) },
                    onDelete = { viewModel.delete(row.id) },
                )
            }

            item { Spacer(Modifier.height(4.dp)) }
            item { SectionLabel("Language") }
            // The note sits between the Language label and its cards and appears only when the
            // state flag is set. Download controls for language rows stay enabled either way.
            if (state.languageNeedsAndroid12) item { Android12Note() }
            items(state.languageModels, key = { it.displayName }) { row ->
                ModelCard(
                    row = row,
                    onDownload = { viewModel.download(row.id) },
                    onSetActive = { viewModel.setActive(row.id) },
                    onDelete = { viewModel.delete(row.id) },
                )
            }

            item { Spacer(Modifier.height(4.dp)) }
            item { SectionLabel("Voice") }
            items(state.voiceModels, key = { it.displayName }) { row ->
                ModelCard(
                    row = row,
                    onDownload = { viewModel.download(row.id) },
                    onSetActive = { viewModel.setActive(row.id) },
                    onDelete = { viewModel.delete(row.id) },
                )
            }
        }
    }
}

@Composable
private fun TopBar(onBack: () -> Unit) {
    val a = MaterialTheme.arthaColors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before background and border so both follow the 14dp corners. bounceClick is
        // applied last, so the whole 42dp square is the tap target for onBack.
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, a.hairline, RoundedCornerShape(14.dp))
                .bounceClick(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = "Back",
                tint = a.textMuted,
                modifier = Modifier.size(20.dp),
            )
        }
        Spacer(Modifier.size(12.dp))
        Text(
            text = "Offline models",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground,
        )
    }
}

@Composable
private fun Intro() {
    val a = MaterialTheme.arthaColors
    PremiumCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The lock icon is decorative (null content description), so screen readers announce
            // only the sentence beside it.
            Icon(
                imageVector = Icons.Rounded.Lock,
                contentDescription = null,
                tint = a.success,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.size(10.dp))
            Text(
                text = "Download a model once, then it runs entirely on your device — no account, no cloud.",
                style = MaterialTheme.typography.bodySmall,
                color = a.textMuted,
            )
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    val a = MaterialTheme.arthaColors
    // The extra letter spacing sets section labels apart from card titles that use the default
    // spacing.
    Text(
        text = text,
        style = MaterialTheme.typography.labelMedium,
        color = a.secondary,
        letterSpacing = 2.4.sp,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 2.dp),
    )
}

@Composable
private fun Android12Note() {
    val a = MaterialTheme.arthaColors
    // Background is applied after the clip so the tint takes the card radius. Padding comes after
    // the background, so the tinted area includes the padding around the icon and text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ArthaRadii.card))
            .background(a.chipSecondaryBg)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.Info,
            contentDescription = null,
            tint = a.secondary,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.size(10.dp))
        Text(
            text = "Language models need Android 12 or newer to run. You can still download one, but it won't be able to generate on this device.",
            style = MaterialTheme.typography.bodySmall,
            color = a.textMuted,
        )
    }
}

@Composable
private fun ModelCard(
    row: ModelRow,
    onDownload: () -> Unit,
    onSetActive: () -> Unit,
    onDelete: () -> Unit,
) {
    val a = MaterialTheme.arthaColors

    PremiumCard {
        // The middle column takes weight 1f, so it absorbs all spare width and pushes the status
        // control to the card's right edge whatever the name length.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(a.chipAccentBg),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = row.icon(),
                    contentDescription = null,
                    tint = a.accentSoft,
                    modifier = Modifier.size(22.dp),
                )
            }
            Spacer(Modifier.size(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = row.displayName,
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    if (row.recommended) {
                        Spacer(Modifier.size(8.dp))
                        ChipTag(label = "Recommended", kind = ChipKind.Accent)
                    }
                }
                Text(
                    text = row.subLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = a.textDim,
                    modifier = Modifier.padding(top = 2.dp),
                )
                Text(
                    text = row.sizeLabel,
                    style = MaterialTheme.typography.labelMedium,
                    color = a.textMuted,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            Spacer(Modifier.size(12.dp))
            ModelControl(
                row = row,
                onDownload = onDownload,
                onSetActive = onSetActive,
                onDelete = onDelete,
            )
        }

        // Only Downloading, Extracting and Failed add a second block under the top row.
        // NotDownloaded, Installed and Active fall to else and leave the card at one row.
        when (val status = row.status) {
            is ModelStatus.Downloading -> {
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The percent on a 0–100 scale becomes the 0–1 fraction the progress bar
                    // takes; for example 37 gives 0.37.
                    ArthaWavyProgress(
                        progress = status.percent / 100f,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.size(10.dp))
                    Text(
                        text = "${status.percent}%",
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                        color = a.accent,
                    )
                }
                // The byte line appears only when the total size is known (above zero); otherwise
                // only the bar and percentage show. The speed suffix is added only for a positive
                // rate. For example, received 52,428,800, total 157,286,400 and 3,145,728 bytes/s
                // give "50.0 / 150.0 MB · 3.0 MB/s".
                if (status.total > 0L) {
                    Spacer(Modifier.height(6.dp))
                    val received = mb(status.received)
                    val total = mb(status.total)
                    val speed = if (status.bytesPerSec > 0L)
                        " · ${mbps(status.bytesPerSec)}" else ""
                    Text(
                        text = "$received / $total MB$speed",
                        style = MaterialTheme.typography.labelSmall,
                        color = a.textDim,
                    )
                }
            }
            is ModelStatus.Extracting -> {
                // Extraction reuses the same bar with its own percentage but has no byte or speed
                // line.
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ArthaWavyProgress(
                        progress = status.percent / 100f,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.size(10.dp))
                    Text(
                        text = "Extracting… ${status.percent}%",
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                        color = a.accent,
                    )
                }
            }
            is ModelStatus.Failed -> {
                Spacer(Modifier.height(10.dp))
                // The failure message is shown as given, in the theme's error colour. Recovery
                // goes through the retry control in the top row.
                Text(
                    text = status.message,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            else -> Unit
        }
    }
}

@Composable
private fun ModelControl(
    row: ModelRow,
    onDownload: () -> Unit,
    onSetActive: () -> Unit,
    onDelete: () -> Unit,
) {
    val a = MaterialTheme.arthaColors
    // Object statuses are matched by equality and data-carrying ones by type. There is no else
    // branch, so every status gets its own control.
    when (val status = row.status) {
        ModelStatus.NotDownloaded -> {
            DownloadButton(name = row.displayName, onDownload = onDownload)
        }
        is ModelStatus.Downloading -> Text(
            text = "${status.percent}%",
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
            color = a.accent,
        )
        is ModelStatus.Extracting -> Text(
            text = "Unpacking",
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
            color = a.accent,
        )
        is ModelStatus.Failed -> {
            // Retry simply calls the same download callback the first attempt used.
            RetryButton(name = row.displayName, onRetry = onDownload)
        }
        ModelStatus.Installed -> Row(verticalAlignment = Alignment.CenterVertically) {
            // Padding is applied after bounceClick, so the padded chip area, not just the text,
            // responds to taps.
            Text(
                text = "Set active",
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                color = a.accent,
                modifier = Modifier
                    .clip(RoundedCornerShape(ArthaRadii.chip))
                    .background(a.chipAccentBg)
                    .bounceClick(onClick = onSetActive)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
            Spacer(Modifier.size(8.dp))
            // Installed and Active rows both offer delete, and only Installed offers Set active.
            DeleteButton(name = row.displayName, onDelete = onDelete)
        }
        ModelStatus.Active -> Row(verticalAlignment = Alignment.CenterVertically) {
            ChipTag(label = "Active", kind = ChipKind.Success)
            Spacer(Modifier.size(8.dp))
            DeleteButton(name = row.displayName, onDelete = onDelete)
        }
    }
}

@Composable
private fun DownloadButton(name: String, onDownload: () -> Unit) {
    val a = MaterialTheme.arthaColors
    // The download button takes the row name into its content description so each card's button is
    // announced separately.
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(a.chipAccentBg)
            .bounceClick(onClick = onDownload),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Rounded.Download,
            contentDescription = "Download $name",
            tint = a.accent,
            modifier = Modifier.size(22.dp),
        )
    }
}

@Composable
private fun RetryButton(name: String, onRetry: () -> Unit) {
    val a = MaterialTheme.arthaColors
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(a.chipAccentBg)
            .bounceClick(onClick = onRetry),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "Retry download of $name",
            tint = a.accent,
            modifier = Modifier.size(22.dp),
        )
    }
}

@Composable
private fun DeleteButton(name: String, onDelete: () -> Unit) {
    val a = MaterialTheme.arthaColors
    // Unlike the other buttons it has no background fill and is slightly smaller (40dp), so it
    // reads as the secondary action beside the chip or Set active text.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .bounceClick(onClick = onDelete),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Rounded.DeleteOutline,
            contentDescription = "Delete $name",
            tint = a.textDim,
            modifier = Modifier.size(20.dp),
        )
    }
}

/**
 * The when has no else branch, so adding a new ModelKind value stops this from compiling until an
 * icon is chosen for it.
 */
private fun ModelRow.icon(): ImageVector = when (kind) {
    ModelKind.Speech -> Icons.Rounded.GraphicEq
    ModelKind.Language -> Icons.AutoMirrored.Rounded.Chat
    ModelKind.Voice -> Icons.Rounded.VolumeUp
}

/**
 * Divides by 1,048,576 (2^20) and keeps one decimal, so 1,572,864 bytes shows as "1.5".
 * String.format uses the default locale, so some locales show a comma as the decimal separator.
 */
private fun mb(bytes: Long): String =
    String.format("%.1f", bytes / 1_048_576.0)

/**
 * Uses the same 2^20 scale and locale rules as mb and appends the unit itself, so 3,145,728 bytes
 * per second reads "3.0 MB/s".
 */
private fun mbps(bytesPerSec: Long): String =
    String.format("%.1f MB/s", bytesPerSec / 1_048_576.0)
