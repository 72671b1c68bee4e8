package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One onboarding page.
 */
internal data class Page(
    val icon: ImageVector,
    val title: String,
    val body: String,
)
