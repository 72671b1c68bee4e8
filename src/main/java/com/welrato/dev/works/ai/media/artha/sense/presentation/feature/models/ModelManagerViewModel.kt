/*
 * Builds and publishes the model manager screen's state from three model catalogs, their installed
 * files, saved active choices and the shared download center's live statuses. Each user action
 * (download, make active, delete) finds the catalog that owns the row id and then forwards the
 * request to the download center or to that catalog's prefs and store. Every change in the
 * download center's status map, and each action that changes files or prefs, rebuilds the whole
 * state through refresh, so the screen always shows freshly computed rows rather than patched
 * ones.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.models

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiManager
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiModel
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiModelCatalog
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiModelStore
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiPrefs
import com.welrato.dev.works.ai.media.artha.sense.data.download.DlKind
import com.welrato.dev.works.ai.media.artha.sense.data.download.DlPhase
import com.welrato.dev.works.ai.media.artha.sense.data.download.DownloadCenter
import com.welrato.dev.works.ai.media.artha.sense.data.download.DownloadStatus
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsModel
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsModelCatalog
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsModelStore
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsPrefs
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.ModelCatalog
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.WhisperModel
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.WhisperPrefs
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.WhisperRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The context is kept for the lifetime of this view model because the stores and prefs below read
 * files and settings through it on every refresh.
 */
class ModelManagerViewModel(
    private val context: Context,
    private val center: DownloadCenter,
) : ViewModel() {

    private val whisperRepo = WhisperRepository(context)
    private val whisperPrefs = WhisperPrefs(context)
    private val aiPrefs = AiPrefs(context)
    private val ttsPrefs = TtsPrefs(context)

    /**
     * Replaced as a whole on each refresh, never changed in place.
     */
    private val _state = MutableStateFlow(ModelManagerUiState())
    val state: StateFlow<ModelManagerUiState> = _state.asStateFlow()

    init {
        // Rebuilds the rows on every emission of the download map, so progress, phase changes and
        // finished downloads show without a separate call.
        viewModelScope.launch { center.downloads.collect { refresh() } }
        // Fills the state at once, so the screen does not start with the empty default lists.
        refresh()
    }

    /**
     * Catalogs are checked in order Speech, Language, Voice, and the first one that knows the id
     * decides the download kind; an id unknown to all three does nothing.
     */
    fun download(rowId: String) {
        when {
            ModelCatalog.byId(rowId) != null -> center.start(DlKind.Whisper, rowId)
            AiModelCatalog.byId(rowId) != null -> center.start(DlKind.Llm, rowId)
            TtsModelCatalog.byId(rowId) != null -> center.start(DlKind.Voice, rowId)
        }
    }

    fun setActive(rowId: String) {
        when {
            // Only the first matching catalog's pref is set, but refresh runs even when no catalog
            // matches.
            ModelCatalog.byId(rowId) != null -> whisperPrefs.activeModelId = rowId
            AiModelCatalog.byId(rowId) != null -> aiPrefs.activeModelId = rowId
            TtsModelCatalog.byId(rowId) != null -> ttsPrefs.activeModelId = rowId
        }
        refresh()
    }

    fun delete(rowId: String) {
        // Any running download for this id is cancelled before its files are removed.
        center.cancel(rowId)
        // Unlike download and setActive, each catalog is checked on its own, so an id present in
        // several catalogs is removed from all of them; the saved active id is cleared only when
        // it pointed at the deleted model.
        ModelCatalog.byId(rowId)?.let { whisperRepo.delete(it); if (whisperPrefs.activeModelId == rowId) whisperPrefs.activeModelId = null }
        AiModelCatalog.byId(rowId)?.let { AiModelStore.delete(context, it); if (aiPrefs.activeModelId == rowId) aiPrefs.activeModelId = null }
        TtsModelCatalog.byId(rowId)?.let { TtsModelStore.delete(context, it); if (ttsPrefs.activeModelId == rowId) ttsPrefs.activeModelId = null }
        refresh()
    }

    private fun refresh() {
        // One snapshot of the status map is used for all rows, so every row in a refresh reflects
        // the same moment; a model with no entry gets a null status.
        val live = center.downloads.value
        val speech = ModelCatalog.models.map { m -> speechRow(m, live[m.id]) }
        val language = AiModelCatalog.models.map { m -> aiRow(m, live[m.id]) }
        val voices = TtsModelCatalog.models.map { m -> ttsRow(m, live[m.id]) }
        _state.value = ModelManagerUiState(
            speechModels = speech,
            languageModels = language,
            voiceModels = voices,
            languageNeedsAndroid12 = !AiManager.isSupported(),
        )
    }

    private fun speechRow(m: WhisperModel, dl: DownloadStatus?): ModelRow {
        val installed = whisperRepo.isInstalled(m)
        val active = whisperPrefs.activeModelId == m.id
        return ModelRow(
            id = m.id,
            kind = ModelKind.Speech,
            displayName = m.displayName,
            sizeLabel = m.sizeLabel,
            subLabel = m.speedLabel,
            status = resolveStatus(dl, installed, active),
            recommended = m.recommended,
        )
    }

    private fun aiRow(m: AiModel, dl: DownloadStatus?): ModelRow {
        val installed = AiModelStore.isDownloaded(context, m)
        // The active language model is found through the store's active file, matched by file
        // name, not through aiPrefs.
        val active = activeAiId() == m.id
        return ModelRow(
            id = m.id,
            kind = ModelKind.Language,
            displayName = m.displayName,
            sizeLabel = m.sizeLabel,
            subLabel = m.note,
            status = resolveStatus(dl, installed, active),
            recommended = m.recommended,
        )
    }

    private fun ttsRow(m: TtsModel, dl: DownloadStatus?): ModelRow {
        val installed = TtsModelStore.isDownloaded(context, m)
        val active = ttsPrefs.activeModelId == m.id
        return ModelRow(
            id = m.id,
            kind = ModelKind.Voice,
            displayName = m.displayName,
            sizeLabel = m.sizeLabel,
            subLabel = "${m.voices.size} natural voices · male & female",
            status = resolveStatus(dl, installed, active),
            recommended = m.id == TtsModelCatalog.default.id,
        )
    }

    /**
     * Precedence: a live download or extraction beats an installed copy, an installed copy beats a
     * failure, so a reinstall that fails on an installed model still shows Installed or Active.
     */
    private fun resolveStatus(dl: DownloadStatus?, installed: Boolean, isActive: Boolean): ModelStatus = when {
        dl != null && dl.phase == DlPhase.Downloading -> ModelStatus.Downloading(dl.percent, dl.received, dl.total, dl.bytesPerSec)
        dl != null && dl.phase == DlPhase.Extracting -> ModelStatus.Extracting(dl.progress)
        installed -> if (isActive) ModelStatus.Active else ModelStatus.Installed
        // A failure without a message falls back to a fixed text.
        dl != null && dl.phase == DlPhase.Failed -> ModelStatus.Failed(dl.message ?: "Download failed")
        else -> ModelStatus.NotDownloaded
    }

    private fun activeAiId(): String? {
        val file = AiModelStore.activeModelFile(context) ?: return null
        // Returns null when no catalog model has that file name.
        return AiModelCatalog.models.firstOrNull { it.fileName == file.name }?.id
    }
}
