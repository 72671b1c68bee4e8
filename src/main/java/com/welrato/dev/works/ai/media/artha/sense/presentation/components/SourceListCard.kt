package com.welrato.dev.works.ai.media.artha.sense.presentation.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors

/**
 * What one row of a source list shows: [meta] is the line under the title and [badge] the chip
 * at the end, tinted by [badgeKind].
 */
data class SourceRowUi(
    val id: String,
    val title: String,
    val meta: String,
    val icon: ImageVector,
    val badge: String,
    val badgeKind: ChipKind,
)

/**
 * One source as a card: icon tile, title and meta line, and the badge. A tap calls [onClick], a
 * long press [onLongClick].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SourceListCard(
    row: SourceRowUi,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val a = MaterialTheme.arthaColors
    val shape = RoundedCornerShape(ArthaRadii.card)
    // Clip comes before the click so the ripple keeps the card shape; padding comes last so the
    // whole card is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(a.card, shape)
            .border(1.dp, a.hairline, shape)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(a.chipAccentBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(row.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = a.accent)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                row.title,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                row.meta,
                style = MaterialTheme.typography.bodySmall,
                color = a.textDim,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        ChipTag(row.badge, row.badgeKind)
    }
}
