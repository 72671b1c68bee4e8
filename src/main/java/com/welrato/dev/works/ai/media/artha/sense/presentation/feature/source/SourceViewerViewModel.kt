package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.source

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrato.dev.works.ai.media.artha.sense.data.session.SourceSession
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * ViewModel for the read-only source viewer: it renders whatever source is in
 * the working slot of the shared [SourceSession].
 */
class SourceViewerViewModel(
    private val session: SourceSession,
) : ViewModel() {

    /**
     * The initial value comes from session.value, so the first frame shows the current source, not
     * a placeholder; each emission recounts words.
     */
    val state: StateFlow<SourceViewerUiState> = session.current
        .map { it.toUiState() }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            session.value.toUiState()
        )

}
