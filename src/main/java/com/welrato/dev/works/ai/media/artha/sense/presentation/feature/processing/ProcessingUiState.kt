/*
 * Immutable snapshot of the processing screen: headline text, an ordered step list with a current
 * position, elapsed time, and completion, error and model flags.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.processing

data class ProcessingUiState(
    val title: String = "Preparing…",
    val subtitle: String = "Getting your source ready",
    val steps: List<ProcessingStep> = emptyList(),
    val currentIndex: Int = 0,
    val elapsedSeconds: Int = 0,
    val isComplete: Boolean = false,
    val error: String? = null,
    val needsModel: Boolean = false,
)
