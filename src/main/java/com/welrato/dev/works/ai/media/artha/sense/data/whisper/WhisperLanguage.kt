package com.welrato.dev.works.ai.media.artha.sense.data.whisper

/**
 * A selectable language: its code (empty for auto-detect or "original") and its display name.
 */
data class WhisperLanguage(
    val code: String,
    val name: String,
)
