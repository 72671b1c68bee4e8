/*
 * Turns a picked file, a picked document, pasted text or a submitted link into a SourceInput. It
 * starts the shared SourceSession with that input under a millisecond-timestamp id, then sends a
 * Proceed event. Events go through a buffered channel read as a flow, so each one reaches a single
 * collector once. Link resolution runs in viewModelScope and sets the resolvingLink flag while it
 * runs, so only one link is resolved at a time. Failed or blocked links produce Toast events
 * instead of starting a session.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.importer

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.welrato.dev.works.ai.media.artha.sense.data.link.LinkFetcher
import com.welrato.dev.works.ai.media.artha.sense.data.link.LinkOutcome
import com.welrato.dev.works.ai.media.artha.sense.data.session.SourceInput
import com.welrato.dev.works.ai.media.artha.sense.data.session.SourceSession
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class ImportViewModel(
    private val context: Context,
    private val session: SourceSession,
    private val linkFetcher: LinkFetcher,
) : ViewModel() {
    private val _state = MutableStateFlow(ImportUiState())
    val state: StateFlow<ImportUiState> = _state.asStateFlow()

    /**
     * Buffered so that sends made before the screen collects are kept rather than dropped.
     */
    private val _events = Channel<ImportEvent>(capacity = Channel.BUFFERED)
    val events: Flow<ImportEvent> = _events.receiveAsFlow()

    fun onFilePicked(
        uri: Uri,
        type: SourceType,
    ) {
        // If the resolver gives no name, a name is chosen from the type, e.g. Pdf gives
        // "Document.pdf".
        val name = displayName(uri) ?: defaultName(type)
        session.begin(
            SourceInput(
                title = name,
                type = type,
                uri = uri,
                displayName = name,
            ),
            id = newId(),
        )
        emit(ImportEvent.Proceed)
    }

    fun onDocumentPicked(uri: Uri) {
        val name = displayName(uri) ?: "Document"
        // getType can throw; the failure becomes a null mime, so only the extension decides the
        // type.
        val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull()
        val type = inferDocType(name, mime)
        session.begin(
            SourceInput(
                title = name,
                type = type,
                uri = uri,
                displayName = name,
            ),
            id = newId(),
        )
        emit(ImportEvent.Proceed)
    }

    private fun inferDocType(
        name: String,
        mime: String?,
    ): SourceType {
        // "Report.PDF" gives "pdf", while a name with no dot gives "".
        val ext = name.substringAfterLast('.', "").lowercase()
        // Branch order matters: "a.docx" with a text/ mime is Doc, "data.json" is Xml, and an
        // unknown extension with a non-text mime falls back to Doc.
        return when {
            ext == "pdf" || mime == "application/pdf" -> SourceType.Pdf
            ext in setOf("doc", "docx", "rtf", "odt", "pptx", "ppt", "xlsx", "xls") -> SourceType.Doc
            ext in setOf("xml", "json") -> SourceType.Xml
            ext in setOf("txt", "csv", "md", "log", "html", "htm") || mime?.startsWith("text/") == true -> SourceType.Text
            else -> SourceType.Doc
        }
    }

    fun onTextSubmitted(text: String) {
        val body = text.trim()
        // Whitespace-only input is ignored silently, with no event.
        if (body.isEmpty()) return
        session.begin(
            SourceInput(
                title = "Pasted text",
                type = SourceType.Text,
                text = body,
            ),
            id = newId(),
        )
        emit(ImportEvent.Proceed)
    }

    fun onLinkSubmitted(rawUrl: String) {
        // Drops a blank URL and any submit made while an earlier link is still resolving.
        if (rawUrl.isBlank() || _state.value.resolvingLink) return
        // Set before launching, so repeated taps during the fetch are rejected by the guard above.
        _state.value = ImportUiState(resolvingLink = true)
        viewModelScope.launch {
            when (val outcome = linkFetcher.resolve(rawUrl)) {
                is LinkOutcome.Article -> {
                    session.begin(
                        SourceInput(
                            title = outcome.title,
                            type = SourceType.Link,
                            text = outcome.text,
                        ),
                        id = newId(),
                    )
                    emit(ImportEvent.Proceed)
                }
                is LinkOutcome.DownloadedFile -> {
                    session.begin(
                        SourceInput(
                            title = outcome.fileName,
                            type = outcome.type,
                            uri = outcome.uri,
                            displayName = outcome.fileName,
                        ),
                        id = newId(),
                    )
                    emit(ImportEvent.Proceed)
                }
                is LinkOutcome.Blocked ->
                    emit(ImportEvent.Toast("Can't import media from ${outcome.platform}. Download the file, then import it here."))
                is LinkOutcome.Failed -> emit(ImportEvent.Toast(outcome.reason))
            }
            // Clears the flag after every outcome kind, success or toast, so another link can be
            // submitted.
            _state.value = ImportUiState()
        }
    }

    private fun emit(event: ImportEvent) {
        // Each send runs in its own coroutine, so callers never suspend, even inside the link
        // coroutine.
        viewModelScope.launch { _events.send(event) }
    }

    private fun displayName(uri: Uri): String? =
        runCatching {
            // use closes the cursor; a null cursor or an empty first row gives a null name.
            context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()

    private fun defaultName(type: SourceType): String =
        when (type) {
            SourceType.Pdf -> "Document.pdf"
            SourceType.Doc -> "Document"
            SourceType.Image -> "Image"
            SourceType.Audio -> "Audio"
            SourceType.Video -> "Video"
            else -> "Source"
        }

    /**
     * Wall-clock milliseconds serve as the id, so each begin call gets the time of that import.
     */
    private fun newId(): Long = System.currentTimeMillis()
}
