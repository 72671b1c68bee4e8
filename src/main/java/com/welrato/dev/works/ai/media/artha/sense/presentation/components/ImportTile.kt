/*
 * Draws one import choice as a card: a 40.dp tinted square holding the icon, stacked above a
 * centred label. The caller's modifier comes first, so it can set the tile's size or weight in a
 * row. The clipping, card fill, border, click handling and padding follow.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.bounceClick

/**
 * A square-ish import choice: the icon on an accent tint above its label. The whole tile is the
 * touch target.
 */
@Composable
fun ImportTile(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val a = MaterialTheme.arthaColors
    // One shape shared by clip, background and border, so fill, outline and clipped edge all
    // match.
    val shape = RoundedCornerShape(ArthaRadii.card)
    // bounceClick comes before padding, so the padded area is clickable too; spacedBy puts 10.dp
    // between the icon square and the label.
    Column(
        modifier = modifier
            .clip(shape)
            .background(a.card, shape)
            .border(1.dp, a.hairline, shape)
            .bounceClick(onClick = onClick)
            .padding(vertical = 16.dp, horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A 20.dp icon centred in a 40.dp square leaves a 10.dp band of accent tint on each side.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(a.chipAccentBg),
            contentAlignment = Alignment.Center,
        ) {
            // Decorative: the label below names the tile.
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = a.accent)
        }
        // Centred so labels that wrap onto two lines stay aligned under the icon.
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
        )
    }
}
