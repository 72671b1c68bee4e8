/*
 * Drives the summary screen from the source open in the session. On creation it either shows a
 * summary already stored for that source or starts in Config. generate() switches to Loading,
 * streams the model output into state as it arrives, and at the end saves the final text to both
 * the session and the history store. All changes go through one MutableStateFlow, which the UI
 * observes as state. While a run is loading or streaming, generate() and retry() do nothing.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.summary

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiErrors
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiManager
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiPrefs
import com.welrato.dev.works.ai.media.artha.sense.data.ai.SummaryLanguages
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryStore
import com.welrato.dev.works.ai.media.artha.sense.data.session.SourceSession

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Generates a summary of the active source, streaming tokens as it goes.
 */
class SummaryViewModel(
    private val context: Context,
    private val session: SourceSession,
) : ViewModel() {

    /**
     * Seeded from the summary language in AiPrefs; setLang changes only this state, not the
     * preference.
     */
    private val _state = MutableStateFlow(
        SummaryUiState(langCode = AiPrefs(context).summaryLangCode)
    )
    val state: StateFlow<SummaryUiState> = _state.asStateFlow()

    init {
        val src = session.value
        // Without an open source the screen opens in Error, and generate() also returns early.
        if (src == null) {
            _state.update {
                it.copy(
                    phase = SummaryPhase.Error,
                    error = "No source is open. Import something to summarize.",
                )
            }
        } else {
            // A source summarized earlier shows its summary right away; session copy leads.
            val summary = src.summary.ifBlank {
                // A missing history entry or a null summary yields an empty string, so the phase
                // stays Config.
                HistoryStore.all(context).firstOrNull { it.id == src.id }?.summary.orEmpty()
            }
            _state.update {
                it.copy(
                    phase = if (summary.isNotBlank()) SummaryPhase.Summary else SummaryPhase.Config,
                    title = src.title,
                    sourceTypeLabel = src.type.name,
                    summary = summary,
                )
            }
        }
    }

    /**
     * Options are read when generate() starts, so edits made during a run apply only to the next
     * pass.
     */
    fun setRules(rules: String) = _state.update { it.copy(rules = rules) }
    fun setLang(code: String) = _state.update { it.copy(langCode = code) }

    /** Back to the config screen, keeping the current options for a fresh pass. */
    fun reconfigure() = _state.update { it.copy(phase = SummaryPhase.Config, error = null) }

    fun generate() {
        val src = session.value ?: return
        // Blocks overlapping runs, which would have two collectors writing into the same summary.
        if (_state.value.phase == SummaryPhase.Loading || _state.value.streaming) return
        val rules = _state.value.rules
        val langCode = _state.value.langCode
        _state.update {
            // Clears the old summary and error; streaming stays false until the first visible text
            // arrives.
            it.copy(
                phase = SummaryPhase.Loading, summary = "", error = null,
                needsModel = false, streaming = false, statusLabel = "Warming up the model…",
            )
        }
        viewModelScope.launch {
            try {
                // A blank code passes an empty language name; any other code is mapped to its
                // name.
                val language = if (langCode.isBlank()) "" else SummaryLanguages.nameFor(langCode)
                val stream = AiManager.summarizeStream(context, src.text, language, rules)
                _state.update { it.copy(statusLabel = "Reading and summarizing…") }
                val raw = StringBuilder()
                stream.collect { chunk ->
                    raw.append(chunk)
                    // Cleans the whole buffer on each chunk, so the text shown is always the
                    // cleaned form of all output so far.
                    val text = AiManager.cleanOutput(raw.toString())
                    _state.update {
                        when {
                            text.isNotBlank() -> {
                                // The first visible text switches Loading to Summary and sets
                                // streaming, which keeps new runs blocked.
                                if (it.phase != SummaryPhase.Summary)
                                    it.copy(phase = SummaryPhase.Summary, summary = text, streaming = true)
                                else it.copy(summary = text)
                            }
                            // Only reasoning so far, keep the spinner on "Thinking…".
                            AiManager.isThinking(raw.toString()) -> it.copy(statusLabel = "Thinking…")
                            else -> it
                        }
                    }
                }
                val summary = AiManager.cleanOutput(raw.toString()).trim()
                // Throws so that an empty result reaches the catch and shows Error instead of a
                // blank summary.
                if (summary.isBlank()) error("The model returned an empty summary.")
                // Saves only after a non-empty result, so a failed run leaves any earlier stored
                // summary untouched.
                session.setSummary(summary)
                HistoryStore.setSummary(context, src.id, summary)
                _state.update { it.copy(phase = SummaryPhase.Summary, summary = summary, streaming = false) }
            } catch (t: Throwable) {
                // needsModel is set only when the thrown message is exactly "no-model".
                _state.update {
                    it.copy(
                        phase = SummaryPhase.Error,
                        error = AiErrors.message(t),
                        needsModel = t.message == "no-model",
                        streaming = false,
                    )
                }
            }
        }
    }

    fun retry() {
        // From Config, Summary or Error this starts a fresh pass with the current rules and
        // language.
        if (_state.value.phase != SummaryPhase.Loading && !_state.value.streaming) generate()
    }
}
