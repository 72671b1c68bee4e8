package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code in this file can build onboarding pages.
 */
private data class Page(
    val icon: ImageVector,
    val title: String,
    val body: String,
)
