/*
 * Holds a navigation destination's route, its vector icon and its display label.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.components

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(
    val route: String,
    val icon: ImageVector,
    val label: String
)
