package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.settings

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data-class equality includes onClick, which lambdas compare by identity.
 */
internal data class SettingItem(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val onClick: () -> Unit,
)
