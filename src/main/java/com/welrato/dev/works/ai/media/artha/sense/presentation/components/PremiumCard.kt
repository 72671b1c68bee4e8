package com.welrato.dev.works.ai.media.artha.sense.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors

/**
 * The app's card: full width, card radius, card colour with a hairline border. The content is
 * laid out in a column with no spacing of its own, so callers place their own spacers.
 */
@Composable
fun PremiumCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val a = MaterialTheme.arthaColors
    val shape = RoundedCornerShape(ArthaRadii.card)
    // Clip comes before background and border so both follow the rounded shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(a.card, shape)
            .border(1.dp, a.hairline, shape)
            .padding(18.dp),
        content = content,
    )
}
