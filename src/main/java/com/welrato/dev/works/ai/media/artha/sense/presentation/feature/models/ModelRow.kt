/*
 * Carries one model's display data and computed status for a manager screen list.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.models

data class ModelRow(
    val id: String,
    val kind: ModelKind,
    val displayName: String,
    val sizeLabel: String,
    val subLabel: String,
    val status: ModelStatus,
    val recommended: Boolean,
)
