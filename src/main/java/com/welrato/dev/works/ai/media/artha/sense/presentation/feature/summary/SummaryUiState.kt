package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.summary

import com.welrato.dev.works.ai.media.artha.sense.data.ai.SummaryLanguages
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.WhisperLanguage

/** UI state for Summary. */
data class SummaryUiState(
    val phase: SummaryPhase = SummaryPhase.Config,
    val title: String = "",
    val sourceTypeLabel: String = "",
    /** Grows live while [streaming]. */
    val summary: String = "",
    val error: String? = null,
    val needsModel: Boolean = false,
    val streaming: Boolean = false,
    val statusLabel: String = "Warming up the model…",
    val rules: String = "",
    val langCode: String = "",
    val languages: List<WhisperLanguage> = SummaryLanguages.list,
)
