/*
 * Builds a static About screen in Compose: a full-screen gradient backdrop holding a lazy column
 * of seven fixed items, from a header with a Back control down to a centred attribution line. The
 * only input is the onBack callback, which AboutScreen passes through AboutHeader to ActionPill,
 * where a bounce click invokes it. Nothing here holds state. Theme colours come from the
 * arthaColors extension: AboutScreen reads them once and passes them down as a parameter, while
 * ActionPill and LicenseRow read them directly. The licence card draws one row per entry of the
 * private LICENSES list, in list order.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.about

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrato.dev.works.ai.media.artha.sense.presentation.components.BrandMark
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaColors
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.bounceClick

/**
 * The licence card shows rows in the order of this list, and each entry supplies the name and
 * license values that LicenseRow reads, so adding a row needs only a new entry here.
 */
private val LICENSES = listOf(
    License("Jetpack Compose", "Apache 2.0"),
    License("Koin", "Apache 2.0"),
    License("sherpa-onnx", "Apache 2.0"),
    License("Whisper (OpenAI)", "MIT"),
    License("Kokoro TTS", "Apache 2.0"),
    License("Gemma 4 (Google)", "Apache 2.0"),
    License("Qwen2.5 / Qwen3", "Apache 2.0"),
    License("SmolLM2", "Apache 2.0"),
    License("ML Kit (Google)", "Google Terms"),
    License("Translations by Google", "Google Translate"),
    License("PdfBox-Android", "Apache 2.0"),
    License("Jsoup", "MIT"),
    License("Apache Commons Compress", "Apache 2.0"),
    License("Coil", "Apache 2.0"),
    License("Fraunces", "OFL 1.1"),
    License("Inter", "OFL 1.1"),
)

/**
 * The caller owns navigation and decides what onBack does; this composable only forwards it to the
 * header's Back pill.
 */
@Composable
@Suppress("LongMethod")
fun AboutScreen(onBack: () -> Unit) {
    // Read once and passed down as a parameter rather than re-read in each section that takes an
    // ArthaColors argument.
    val colors = MaterialTheme.arthaColors
    // The gradient is drawn on the Box behind the list, so it stays fixed while the LazyColumn
    // content scrolls over it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(colors.backdropTop, colors.backdropBottom)),
            ),
    ) {
        // Bottom padding of 28dp exceeds the 20dp used on the other sides. spacedBy adds 16dp only
        // between items, not before the first item or after the last.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Item order here is the top-to-bottom visual order. The whole licence card is a
            // single item, so all of its rows are composed together rather than lazily one by one.
            item { AboutHeader(colors, onBack) }
            item { AboutSummary(colors) }
            item { AboutIntro() }
            item { AboutLicensesTitle(colors) }
            item { AboutLicensesNote(colors) }
            item { AboutFooter() }
            item { AboutAttribution(colors) }
        }
    }
}

/** Title row; its Back pill calls [onBack]. */
@Composable
private fun AboutHeader(colors: ArthaColors, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // size(72.dp) fixes the pill at 72dp in both directions, replacing ActionPill's default
        // modifier, and the pill's own padding sits inside that size.
        ActionPill(Icons.AutoMirrored.Rounded.ArrowBack, "Back", Modifier.size(72.dp), onBack)
        Text(
            "About",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onBackground,
        )
    }
}

/** The app's mark, name and tagline on a card. */
@Composable
private fun AboutSummary(colors: ArthaColors) {
    // Uses the same card shape, fill and hairline border as the licence card. Because clip comes
    // before background, the fill follows the rounded corners.
    val shape = RoundedCornerShape(ArthaRadii.card)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, colors.hairline, shape)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrandMark(size = 56.dp)
        Column {
            Text(
                "Artha",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                "Decode the world around you",
                style = MaterialTheme.typography.bodySmall,
                color = colors.textDim,
            )
        }
    }
}

/** What the app does, in the words of the home screen. */
@Composable
private fun AboutIntro() {
    Text(
        "Import audio, video, images, PDFs or text — then summarize, translate and " +
            "chat with it, privately on your device.",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onBackground,
    )
}

/**
 * The title is a separate lazy item from the card it labels, so the list's 16dp spacing is what
 * separates them.
 */
@Composable
private fun AboutLicensesTitle(colors: ArthaColors) {
    Text(
        "LICENSES",
        style = MaterialTheme.typography.labelMedium,
        color = colors.secondary,
        letterSpacing = 2.4.sp,
    )
}

/** A card listing every entry of [LICENSES] with its licence. */
@Composable
private fun AboutLicensesNote(colors: ArthaColors) {
    val shape = RoundedCornerShape(ArthaRadii.card)
    // Vertical padding is only 8dp because each LicenseRow adds its own 8dp, giving 16dp at the
    // card's top and bottom edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, colors.hairline, shape)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // Rows are composed eagerly in list order, with no keys or dividers. An empty list leaves
        // only the bordered shell, 16dp tall from padding.
        LICENSES.forEach { LicenseRow(it) }
    }
}

@Composable
private fun AboutFooter() {
    // fillMaxWidth is what lets TextAlign.Center centre the line across the screen. Without it the
    // Text wraps its content and sits at the start of the item.
    Text(
        "Everything runs on your device",
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onBackground,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun AboutAttribution(colors: ArthaColors) {
    Text(
        "Names and trademarks belong to their respective owners.",
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.bodySmall,
        color = colors.textDim,
        textAlign = TextAlign.Center,
    )
}

/**
 * Renders an icon above a label in a rounded tile. The caller's modifier comes first in the chain,
 * so a size it sets bounds the clip, border and click area.
 */
@Composable
private fun ActionPill(icon: ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = MaterialTheme.arthaColors
    val shape = RoundedCornerShape(ArthaRadii.pill)
    // bounceClick comes before padding, so the whole tile, including its 12dp vertical padding,
    // responds to presses.
    Column(
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, colors.hairline, shape)
            .bounceClick(onClick = { onClick() })
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription is null; the Text below carries the visible label for the action.
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.accent)
        Text(label, style = MaterialTheme.typography.labelMedium, color = colors.textMuted)
    }
}

@Composable
private fun LicenseRow(lib: License) {
    val colors = MaterialTheme.arthaColors
    // The Text with weight(1f) takes whatever width is left after the unweighted licence chip is
    // measured. This pushes the chip to the row's end, and a long name wraps instead of squeezing
    // the chip.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            lib.name,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
            color = MaterialTheme.colorScheme.onSurface,
        )
        // clip and background come before padding, so the chip's fill extends under the 8dp by 4dp
        // padding around the licence text.
        Text(
            lib.license,
            style = MaterialTheme.typography.labelSmall,
            color = colors.textMuted,
            modifier = Modifier
                .clip(RoundedCornerShape(ArthaRadii.chip))
                .background(colors.chipSecondaryBg)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}
