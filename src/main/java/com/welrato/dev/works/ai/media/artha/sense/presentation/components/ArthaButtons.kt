/*
 * Provides the two full-width pill buttons used for paired actions. Both use the same pill shape,
 * vertical padding, bounceClick handling and semibold labelLarge text. The primary button fills
 * the pill with the accent gradient and uses the accent ink. The ghost button has only a hairline
 * border and text in the scheme's onSurface colour.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.bounceClick

/**
 * Full-width filled pill: the accent gradient with [label] in the accent ink.
 */
@Composable
fun ArthaPrimaryButton(label: String, onClick: () -> Unit) {
    // In the chain below, clip sits before background, so the gradient is cut to the pill's
    // rounded ends.
    val a = MaterialTheme.arthaColors
    // Padding comes after bounceClick, so the whole padded pill is the touch target.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ArthaRadii.pill))
            .background(Brush.horizontalGradient(listOf(a.accentSoft, a.accent)))
            .bounceClick(onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
            color = a.accentInk,
        )
    }
}

/**
 * Full-width outlined pill with no fill, for the secondary action beside a primary one.
 */
@Composable
fun ArthaGhostButton(label: String, onClick: () -> Unit) {
    val a = MaterialTheme.arthaColors
    // One shape shared by clip and border, so the hairline traces exactly the clipped edge.
    val shape = RoundedCornerShape(ArthaRadii.pill)
    // There is no background, so whatever lies behind shows through; padding again follows
    // bounceClick, so the padded pill is the touch target.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, a.hairline, shape)
            .bounceClick(onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text colour comes from the Material colour scheme's onSurface, unlike the primary
        // button's accent ink.
        Text(
            label,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
