package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.importer

/** One-off events that ImportViewModel sends to the Import screen. */
sealed interface ImportEvent {
    /** A source was started in the session: go on to Processing. */
    data object Proceed : ImportEvent

    /** Show [message] as a toast. */
    data class Toast(val message: String) : ImportEvent
}
