package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.source

import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType

/**
 * UI state for the read-only source viewer, built from the shared
 * [SourceSession] working source. `sourceTypeLabel` is the raw type name and
 * `wordCount` the preformatted count label the screen displays.
 */
data class SourceViewerUiState(
    val id: Long,
    val type: SourceType?,
    val title: String,
    val sourceTypeLabel: String,
    val wordCount: String,
    val wordCountValue: Int,
    val text: String,
)
