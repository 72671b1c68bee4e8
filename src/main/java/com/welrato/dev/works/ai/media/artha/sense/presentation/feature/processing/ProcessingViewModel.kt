/*
 * Turns the current session source into text and reports progress through one ProcessingUiState
 * flow. On creation it launches a one-second clock and a single processing pass. The pass picks
 * Whisper transcription, document extraction or plain text preparation by source type, then stores
 * the text and Ready status in the session, adds a history entry and marks the state complete.
 * Steps are replaced as a list by setSteps and then changed by id; setting isComplete or error
 * ends the clock loop.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.processing

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryEntry
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryStore
import com.welrato.dev.works.ai.media.artha.sense.data.office.DocumentTextExtractor
import com.welrato.dev.works.ai.media.artha.sense.data.session.SourceSession
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.ModelCatalog
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.WhisperPrefs
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.WhisperRepository
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceStatus
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProcessingViewModel(
    private val context: Context,
    private val session: SourceSession,
    private val whisper: WhisperRepository,
    private val whisperPrefs: WhisperPrefs,
    private val extractor: DocumentTextExtractor,
) : ViewModel() {

    private val _state = MutableStateFlow(ProcessingUiState())
    val state: StateFlow<ProcessingUiState> = _state.asStateFlow()

    init {
        startClock()
        run()
    }

    private fun startClock() = viewModelScope.launch {
        // The check runs before each delay, so completing or failing during a delay still adds one
        // last tick before the loop exits.
        while (!_state.value.isComplete && _state.value.error == null) {
            delay(1_000)
            _state.update { it.copy(elapsedSeconds = it.elapsedSeconds + 1) }
        }
    }

    private fun run() = viewModelScope.launch {
        // The session is read once, so later session changes do not affect this pass.
        val src = session.value
        if (src == null) {
            fail("Nothing to process. Please pick a source again.")
            return@launch
        }
        try {
            // A null result means the helper has already written an error state, so persistence
            // and completion are skipped.
            val extractedText = when (src.type) {
                SourceType.Audio, SourceType.Video -> transcribe(src.uri)
                SourceType.Pdf, SourceType.Doc, SourceType.Xml, SourceType.Image ->
                    extractDocument(src.uri, src.type, src.fileName)
                // A text file (picked or downloaded) carries a uri; pasted text and articles don't.
                SourceType.Text, SourceType.Link ->
                    if (src.uri != null) extractDocument(src.uri, src.type, src.fileName) else prepareText(src.text)
            } ?: return@launch

            // Persist the text into the session.
            session.setText(extractedText)
            // The session is updated before the history entry and completion, so the source is
            // already Ready when isComplete turns true.
            session.setStatus(SourceStatus.Ready)

            saveHistory(src.id, src.title, src.type, extractedText)
            complete()
        } catch (e: Exception) {
            // An exception message becomes both subtitle and error, which also stops the clock.
            fail(e.message ?: "Something went wrong while processing this source.")
        }
    }

    /** Audio/Video → on-device Whisper transcription. Produces the offline transcript. */
    private suspend fun transcribe(uri: Uri?): String? {
        // Returning null after fail makes run skip saving.
        if (uri == null) { fail("This audio source is missing its file."); return null }

        // Resolve a model on device (prefer the active one, else any installed).
        val model = ModelCatalog.byId(whisperPrefs.activeModelId)
            ?.takeIf { whisper.isInstalled(it) }
            ?: ModelCatalog.models.firstOrNull { whisper.isInstalled(it) }

        // This sets error and needsModel without calling fail, so the UI can show a model-specific
        // title and prompt.
        if (model == null) {
            _state.update {
                it.copy(
                    title = "Model needed",
                    subtitle = "Download a speech model to transcribe audio",
                    error = "No speech-to-text model is installed yet. Open Settings → Offline models to download one, then try again.",
                    needsModel = true,
                )
            }
            return null
        }

        setSteps(
            "Transcribing audio…",
            "Turning speech into text on your device",
            ProcessingStep("decode", "Load audio", StepStatus.Done, "ready"),
            ProcessingStep("transcribe", "Transcribe", StepStatus.Active, "0%"),
            ProcessingStep("save", "Save to library", StepStatus.Pending),
        )

        // Each progress value is written as the transcribe step's detail; 42 becomes "42%".
        val text = whisper.transcribeUri(
            model,
            uri,
            whisperPrefs.languageCode,
            whisperPrefs.translate,
        ) { progress ->
            stepDetail("transcribe", "$progress%")
        }

        // Save turns Active with "…" here and stays so until saveHistory marks it Done.
        stepDone("transcribe", "done")
        stepActive("save")
        return text
    }

    /** Documents / PDF / image / XML → on-device text extraction (OCR for images). */
    private suspend fun extractDocument(uri: Uri?, type: SourceType, fileName: String?): String? {
        if (uri == null) { fail("This source is missing its file."); return null }
        // Only the step label differs for images; the extractor gets the type and handles it.
        val extractLabel = if (type == SourceType.Image) "Read text (OCR)" else "Extract text"
        setSteps(
            "Reading your source…",
            "Pulling the text out on your device",
            ProcessingStep("extract", extractLabel, StepStatus.Active, ""),
            ProcessingStep("save", "Save to library", StepStatus.Pending),
        )
        val text = extractor.extract(uri, type, fileName)
        // Whitespace-only output counts as no text and fails the pass.
        if (text.isBlank()) {
            fail("Couldn't find any readable text in this source.")
            return null
        }
        stepDone("extract", "done")
        stepActive("save")
        return text
    }

    /**
     * No work is done here, so prepare is shown Done at once and save is already Active.
     */
    private fun prepareText(text: String?): String? {
        setSteps(
            "Preparing…",
            "Getting your text ready",
            ProcessingStep("prepare", "Prepare text", StepStatus.Done, "ready"),
            ProcessingStep("save", "Save to library", StepStatus.Active),
        )
        return text
    }

    private fun saveHistory(id: Long, title: String, type: SourceType, text: String) {
        // Splitting on runs of whitespace leaves an empty first piece when the text has leading
        // spaces, which the filter drops: "  hello world" splits into "", "hello", "world" and
        // counts 2.
        val words = text.split(Regex("\\s+")).count { it.isNotBlank() }
        // The summary reads like "Pdf · 2 words", using the enum name.
        HistoryStore.add(
            context,
            HistoryEntry(id, type.name, "${type.name} · $words words", title, text, id),
        )
        stepDone("save", "saved")
    }

    /**
     * Setting isComplete ends the clock loop.
     */
    private fun complete() = _state.update {
        it.copy(title = "All done", subtitle = "Your source is ready to explore", isComplete = true)
    }

    /**
     * The message fills both subtitle and error; a non-null error ends the clock loop.
     */
    private fun fail(message: String) = _state.update {
        it.copy(title = "Couldn't finish", subtitle = message, error = message)
    }

    /**
     * The whole list is replaced, so steps from an earlier call are dropped.
     */
    private fun setSteps(title: String, subtitle: String, vararg steps: ProcessingStep) =
        _state.update { it.copy(title = title, subtitle = subtitle, steps = steps.toList()) }

    /**
     * An id that is not in the list leaves the steps unchanged.
     */
    private fun stepDetail(id: String, detail: String) = _state.update { s ->
        s.copy(steps = s.steps.map { if (it.id == id) it.copy(detail = detail) else it })
    }

    private fun stepActive(id: String) = _state.update { s ->
        s.copy(steps = s.steps.map {
            // The detail is reset to "…" so no text from an earlier phase of the step remains.
            if (it.id == id) it.copy(status = StepStatus.Active, detail = "…") else it
        })
    }

    private fun stepDone(id: String, detail: String) = _state.update { s ->
        s.copy(steps = s.steps.map {
            if (it.id == id) it.copy(status = StepStatus.Done, detail = detail) else it
        })
    }
}
