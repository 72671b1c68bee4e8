/*
 * Holds the model manager screen's rows for each category plus a flag for language-model support.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.models

data class ModelManagerUiState(
    val speechModels: List<ModelRow> = emptyList(),
    val languageModels: List<ModelRow> = emptyList(),
    val voiceModels: List<ModelRow> = emptyList(),
    val languageNeedsAndroid12: Boolean = false,
)
