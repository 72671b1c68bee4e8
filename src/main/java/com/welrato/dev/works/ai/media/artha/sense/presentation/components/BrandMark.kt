/*
 * Draws the app's mark at any size: a rounded square filled with the accent gradient, with a
 * sparkle icon centred on it. The corner radius and icon size scale with size, so the mark keeps
 * its proportions.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors

/**
 * The app's mark: a rounded square of [size] in the accent gradient with a sparkle in the accent
 * ink. Decorative, so it has no content description.
 */
@Composable
fun BrandMark(size: Dp) {
    val a = MaterialTheme.arthaColors
    // The corner radius is 30 % of the side; a 40.dp mark gets 12.dp corners.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.3f))
            .background(Brush.linearGradient(listOf(a.accentSoft, a.accent))),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the side and centred, so a 40.dp mark shows a 20.dp sparkle with a
        // 10.dp margin around it.
        Icon(
            Icons.Rounded.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(size * 0.5f),
            tint = a.accentInk,
        )
    }
}
