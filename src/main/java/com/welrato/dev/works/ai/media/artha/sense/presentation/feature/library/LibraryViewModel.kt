/*
 * Exposes saved history to the library screen as a StateFlow of bucketed items and acts on entries
 * by string id. refresh rebuilds the whole list from HistoryStore, delete calls it afterwards, and
 * open loads an entry into the shared SourceSession.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.library

import android.content.Context

import androidx.lifecycle.ViewModel

import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryStore
import com.welrato.dev.works.ai.media.artha.sense.data.session.SourceInput
import com.welrato.dev.works.ai.media.artha.sense.data.session.SourceSession
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceStatus

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Reads [HistoryStore], and re-opens/deletes saved entries. */
class LibraryViewModel(
    private val context: Context,
    private val session: SourceSession,
) : ViewModel() {

    private val _state = MutableStateFlow(LibraryUiState(emptyList()))
    val state: StateFlow<LibraryUiState> = _state.asStateFlow()

    /**
     * Loads the list at creation so state is filled without an explicit refresh call.
     */
    init { refresh() }

    /** Re-reads the store into bucketed, mapped items. */
    fun refresh() {
        // Taken once so every item is bucketed against the same instant.
        val now = System.currentTimeMillis()
        _state.value = LibraryUiState(items = HistoryStore.all(context).map {
            LibraryItem(
                source = it.toRecentSource(),
                bucket = bucketFor(it.createdAt, now),
                summarized = it.summary.isNotBlank(),
                translatedLang = it.translatedLang,
            )
        })
    }

    /** Loads a saved entry back into the session and marks it ready. */
    fun open(id: String) {
        // Ids are compared as strings, and an unknown id returns without touching the session.
        val entry = HistoryStore.all(context).firstOrNull { it.id.toString() == id } ?: return
        val input = SourceInput(entry.title, entry.sourceType(), text = entry.text)
        session.begin(input, id = entry.id)
        session.setStatus(SourceStatus.Ready)
    }

    /** Removes an entry from history. */
    fun delete(id: String) {
        // A non-numeric id skips the delete, but the list is still re-read.
        id.toLongOrNull()?.let { HistoryStore.delete(context, it) }
        refresh()
    }
}
