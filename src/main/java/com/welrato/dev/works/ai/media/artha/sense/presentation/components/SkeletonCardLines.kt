package com.welrato.dev.works.ai.media.artha.sense.presentation.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Skeleton card content: placeholder lines of varying width, 12.dp apart.
internal val skeletonCardLines: @Composable ColumnScope.() -> Unit = {
    // Each entry is a fraction of full width, one placeholder line per entry.
    val widths =
        listOf(1f, 0.9f, 0.95f, 0.6f)
    // The 12.dp spacer goes only between lines, never before the first.
    widths.forEachIndexed { idx, w -> if (idx > 0) Box(Modifier.height(12.dp)); SkeletonLine(widthFraction = w) }
}
