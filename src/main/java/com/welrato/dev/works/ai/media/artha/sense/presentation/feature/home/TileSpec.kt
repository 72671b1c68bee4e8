/*
 * Pairs an icon with a text label to describe one tile.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.home

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TileSpec(val icon: ImageVector, val label: String)
