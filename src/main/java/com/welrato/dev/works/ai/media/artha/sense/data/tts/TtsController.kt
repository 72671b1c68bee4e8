package com.welrato.dev.works.ai.media.artha.sense.data.tts

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A playback controller around [TtsEngine]. Only one utterance plays at a time, and [state]
 * reflects it.
 *
 * Long text is spoken across chunks (the engine splits it) and the player exposes [next]/[previous]
 * that jump between those chunks.
 */
class TtsController(
    private val engine: TtsEngine,
    private val prefs: TtsPrefs,
) {
    data class TtsState(
        val speaking: Boolean = false,
        val modelReady: Boolean = false,
        val voiceSid: Int = 1,
        val error: String? = null,
        /** Position within the current utterance's chunks. */
        val chunkIndex: Int = 0,
        val chunkCount: Int = 1,
    )

    /**
     * Main dispatcher keeps job and state updates on one thread; SupervisorJob keeps one failed
     * launch from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    private val _state = MutableStateFlow(TtsState(modelReady = engine.isReady(), voiceSid = prefs.voiceSid))
    val state: StateFlow<TtsState> = _state.asStateFlow()

    /** The catalog of available voices, so settings can render choices. */
    val voices: List<TtsVoice>
        get() = TtsModelCatalog.default.voices

    /** Re-checks model readiness and the saved voice. */
    fun refresh() {
        _state.update { it.copy(modelReady = engine.isReady(), voiceSid = prefs.voiceSid) }
    }

    /** Saves the voice and publishes it in [state]. */
    fun setVoice(sid: Int) {
        // Persisted first; playFrom reads prefs.voiceSid, so the change applies from the next
        // chunk played.
        prefs.voiceSid = sid
        _state.update { it.copy(voiceSid = sid) }
    }

    /** Start speaking [text] from its first chunk, or stop everything if speech is in progress. */
    fun toggle(text: String) {
        // Any call while speaking stops playback, even for different text.
        if (_state.value.speaking) {
            stop()
            return
        }
        if (!engine.isReady()) {
            _state.update { it.copy(error = "Download a voice in Settings → Offline models first.") }
            return
        }
        currentText = text
        playFrom(0)
    }

    /** Skip to the next chunk of the current utterance (no-op at the last chunk). */
    fun next() {
        val s = _state.value
        if (s.chunkIndex + 1 < s.chunkCount) playFrom(s.chunkIndex + 1)
    }

    /** Go back to the previous chunk of the current utterance. */
    fun previous() {
        // At the first chunk this restarts that chunk rather than doing nothing.
        playFrom((_state.value.chunkIndex - 1).coerceAtLeast(0))
    }

    /** Stops any in-flight generation, then speaks [currentText] starting at [index]. */
    private fun playFrom(index: Int) {
        // Computed before launching so the published chunk count is known at once; coerced to at
        // least 1 so empty text never yields a count of 0.
        val total = engine.segmentCount(currentText).coerceAtLeast(1)
        val previous = job
        job = scope.launch {
            // Stop the active generation and wait for it to unwind before starting the new one.
            engine.stop()
            // The engine is stopped first so the previous job's generation returns and the join
            // does not wait on a full utterance.
            previous?.cancelAndJoin()
            _state.update { it.copy(speaking = true, error = null, chunkIndex = index, chunkCount = total) }
            // A failing speak call is written to the state as its error, and the speaking flag below
            // is still cleared.
            runCatching {
                engine.speak(currentText, prefs.voiceSid, startIndex = index) { i, n ->
                    _state.update { s -> s.copy(chunkIndex = i, chunkCount = n) }
                }
            }.onFailure { e ->
                if (e !is CancellationException) _state.update { it.copy(error = e.message ?: "Couldn't read aloud.") }
            }
            // Only clear it if a newer utterance hasn't already taken over.
            if (job == this.coroutineContext[Job]) {
                _state.update { it.copy(speaking = false) }
            }
        }
    }

    private var currentText: String = ""

    fun stop() {
        job?.cancel()
        engine.stop()
        _state.update { it.copy(speaking = false) }
    }

    /** Clears the engine's cache for [text]. */
    fun clearCacheFor(text: String) {
        stop()
        engine.clearCacheFor(text)
    }

    /** Clears the engine's whole cache. */
    fun clearAllCache() {
        stop()
        engine.clearAllCache()
    }
}
