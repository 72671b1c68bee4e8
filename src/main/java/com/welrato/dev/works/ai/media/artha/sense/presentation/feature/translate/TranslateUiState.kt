/*
 * Immutable snapshot of the translate screen: both languages, source and result text, and view,
 * busy and error flags.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.translate

/**
 * With the defaults, a new state starts idle, with no error shown.
 */
data class TranslateUiState(
    val from: Language,
    val to: Language,
    val original: String,
    val translated: String,
    val showOriginal: Boolean,
    val translating: Boolean = false,
    val error: String? = null,
)
