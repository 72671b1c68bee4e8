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
import androidx.compose.ui.unit.dp

import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.bounceClick

/**
 * Each entry pairs a display name with the license label shown in its chip.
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

@Composable
@Suppress("LongMethod")
fun AboutScreen(onBack: () -> Unit) {
    val colors = MaterialTheme.arthaColors
    // The gradient sits on the outer Box rather than on the list, so it stays still while the
    // content scrolls.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(colors.backdropTop, colors.backdropBottom)),
            ),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Items render top to bottom in this order, with 16dp between each.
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

@Composable
private fun ActionPill(icon: ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = MaterialTheme.arthaColors
    val shape = RoundedCornerShape(ArthaRadii.pill)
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
        // The icon is decorative because the label text below carries the meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.accent)
        Text(label, style = MaterialTheme.typography.labelMedium, color = colors.textMuted)
    }
}

@Composable
private fun LicenseRow(lib: License) {
    val colors = MaterialTheme.arthaColors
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
