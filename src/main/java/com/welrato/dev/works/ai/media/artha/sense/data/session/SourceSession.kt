/*
 * Keeps one WorkingSource in a state flow: begin installs a fresh one and each setter copies it
 * with one field changed, which observers of current then see.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.session

import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Holds the source currently being worked on. */
class SourceSession {
    /**
     * Null until begin runs; no code here clears it back.
     */
    private val _current = MutableStateFlow<WorkingSource?>(null)
    val current: StateFlow<WorkingSource?> = _current.asStateFlow()

    /**
     * Replaces any current source outright; without text, text starts empty, and status
     * always starts as Processing.
     */
    fun begin(input: SourceInput, id: Long) {
        _current.value = WorkingSource(
            id = id,
            title = input.title,
            type = input.type,
            uri = input.uri,
            fileName = input.displayName,
            text = input.text.orEmpty(),
            status = SourceStatus.Processing,
        )
    }

    /**
     * Setters do nothing before begin, since update maps null to null; update's compare-and-set
     * retry keeps concurrent setters from losing each other's changes.
     */
    fun setText(text: String) = _current.update { it?.copy(text = text) }

    fun setSummary(summary: String) = _current.update { it?.copy(summary = summary) }

    fun setStatus(status: SourceStatus) = _current.update { it?.copy(status = status) }

    val value: WorkingSource? get() = _current.value
}
