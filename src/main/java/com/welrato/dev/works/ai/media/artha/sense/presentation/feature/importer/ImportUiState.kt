package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.importer

/**
 * The default instance is the idle state that onLinkSubmitted restores.
 */
data class ImportUiState(
    /** True while a submitted link is being resolved. */
    val resolvingLink: Boolean = false,
)
