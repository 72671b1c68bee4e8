/*
 * Describes one import option as an icon, title, subtitle and the ImportAction it triggers.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.importer

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Source(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val action: ImportAction,
)
