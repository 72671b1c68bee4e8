package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.translate

/** A language the picker offers: its [code] (e.g. "es", or "auto") and its English [name]. */
data class Language(val code: String, val name: String) {
    /** The text the pills and the picker show. */
    val label: String get() = name
}
