/*
 * Reads saved history entries from HistoryStore, maps each one to a RecentSource, and publishes
 * the list through a StateFlow that starts empty. The list loads once at construction and again
 * after each refresh or delete. Opening a recent looks the entry up again by its id, starts the
 * shared SourceSession with the entry's stored title, kind and text, and marks the session Ready.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.home

import android.content.Context

import androidx.lifecycle.ViewModel

import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryStore
import com.welrato.dev.works.ai.media.artha.sense.data.session.SourceInput
import com.welrato.dev.works.ai.media.artha.sense.data.session.SourceSession
import com.welrato.dev.works.ai.media.artha.sense.domain.model.RecentSource
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceStatus

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HomeViewModel(
    private val context: Context,
    private val session: SourceSession,
) : ViewModel() {
    private val _state = MutableStateFlow(HomeUiState(recents = emptyList()))
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    init {
        // Runs at construction, so the empty list is replaced before any collector can act on it.
        refresh()
    }

    fun refresh() {
        val entries = HistoryStore.all(context)
        _state.value = HomeUiState(recents = entries.map { it.toRecentSource() })
    }

    fun open(recentId: String) {
        // The store is read again instead of the current state, and ids are compared as strings
        // because RecentSource ids are strings; an unknown id returns without touching the
        // session.
        val entry = HistoryStore.all(context).firstOrNull { it.id.toString() == recentId } ?: return
        // Restore the stored entry as the current source.
        session.begin(
            SourceInput(
                title = entry.title,
                type = entry.sourceType(),
                text = entry.text,
            ),
            entry.id,
        )
        // Set after begin, which matches the Ready status that every history row shows in Recents.
        session.setStatus(SourceStatus.Ready)
    }

    /** Removes [recent] from the history and reloads Recents. */
    fun requestDelete(recent: RecentSource) {
        // A non-numeric id such as "abc" skips the delete, but the list is still reloaded.
        recent.id.toLongOrNull()?.let { HistoryStore.delete(context, it) }
        refresh()
    }
}
