/*
 * Renders a compact pill label whose background and text colours come as a matched pair from the
 * theme, chosen by ChipKind. It uses semibold labelSmall text.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors

/**
 * A small pill label. [kind] picks the tint: the chip background of that kind with the matching
 * text colour (accent, success or secondary).
 */
@Composable
fun ChipTag(label: String, kind: ChipKind) {
    val a = MaterialTheme.arthaColors
    // Each kind yields a pair of chip background and text colour; the when covers all three
    // ChipKind values with no fallback.
    val (bg, fg) = when (kind) {
        ChipKind.Accent -> a.chipAccentBg to a.accent
        ChipKind.Success -> a.chipSuccessBg to a.success
        ChipKind.Secondary -> a.chipSecondaryBg to a.secondary
    }
    // Clip comes before background, and background before padding, so the tint fills the padded
    // area as a pill around the text.
    Text(
        text = label,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
        color = fg,
        modifier = Modifier
            .clip(RoundedCornerShape(ArthaRadii.pill))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
