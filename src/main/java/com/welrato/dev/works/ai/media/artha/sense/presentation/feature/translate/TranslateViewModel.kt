package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.translate

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiPrefs
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryStore
import com.welrato.dev.works.ai.media.artha.sense.data.session.SourceSession
import com.welrato.dev.works.ai.media.artha.sense.data.translate.TranslationManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TranslateViewModel(
    private val context: Context,
    private val session: SourceSession,
) : ViewModel() {

    val languages: List<Language> =
        TranslationManager.targets().map { Language(it.code, it.name) }

    /**
     * The session is read once here, so later changes to session.value never change the text being
     * translated.
     */
    private var sourceText: String = session.value?.text.orEmpty()

    /** The history entry of that text, read at the same time, so its translation is saved there. */
    private val entryId: Long? = session.value?.id

    /**
     * The target falls back in this order: saved preference code, then "es", then the first
     * language, then AUTO when the list is empty.
     */
    private val defaultTo: Language = run {
        val code = AiPrefs(context).translateLangCode
        languages.firstOrNull { it.code == code }
            ?: languages.firstOrNull { it.code == "es" }
            ?: languages.firstOrNull()
            ?: AUTO
    }

    /**
     * A history entry counts only if both its translated text and its language are non-blank.
     */
    private val saved = session.value?.let { ref ->
        HistoryStore.all(context).find { it.id == ref.id }
            ?.takeIf { it.translatedText.isNotBlank() && it.translatedLang.isNotBlank() }
    }

    // Selected target: saved target -> default target.
    private val initialTo = saved?.let { s -> languages.find { it.code == s.translatedLang } } ?: defaultTo

    /**
     * Starts with the saved translation without translating again. The source language always
     * starts as AUTO.
     */
    private val _state = MutableStateFlow(
        TranslateUiState(
            from = AUTO,
            to = initialTo,
            original = sourceText,
            translated = saved?.translatedText.orEmpty(),
            showOriginal = false,
        )
    )
    val state: StateFlow<TranslateUiState> = _state.asStateFlow()

    private var translateJob: Job? = null

    /** Translates the source text into the current target language. */
    fun translate() {
        // Does nothing on blank text, unlike translateTo, which clears the result.
        if (sourceText.isBlank()) return
        translateTo(_state.value.to)
    }

    /** Manual re-translate on From change (only runs when called). */
    fun selectFrom(language: Language) {
        // Picking the same source language again skips the extra translation.
        if (language.code == _state.value.from.code) return
        _state.value = _state.value.copy(from = language)
        if (sourceText.isNotBlank()) translateTo(_state.value.to)
    }

    /** Manual re-translate on To change. One-shot: pick -> re-translate. */
    fun selectTo(language: Language) {
        // Unlike selectFrom, this translates again even when the same language is picked.
        _state.value = _state.value.copy(to = language)
        translateTo(language)
    }

    /**
     * Translates the source text into [target] and stores the result
     * with the current history entry.
     */
    private fun translateTo(target: Language) {
        if (sourceText.isBlank()) {
            _state.value = _state.value.copy(translated = "", translating = false, error = null)
            return
        }
        // AUTO is passed as null rather than as "auto".
        val fromCode = _state.value.from.code.takeIf { it != AUTO.code }
        // Only the newest request is tracked, and the previous one is cancelled first.
        translateJob?.cancel()
        translateJob = viewModelScope.launch {
            _state.value = _state.value.copy(translating = true, error = null)
            try {
                val result = TranslationManager.translate(sourceText, fromCode, target.code)
                _state.value = _state.value.copy(translated = result, translating = false, error = null)
                // History is written only after a successful translation, never on failure.
                entryId?.let { HistoryStore.setTranslated(context, it, target.code, result) }
            } catch (e: Exception) {
                // A newer request cancelled this one; that request owns the busy flag and the error.
                if (e is CancellationException) throw e
                _state.value = _state.value.copy(
                    translating = false,
                    error = e.message ?: "Translation failed. Please try again.",
                )
            }
        }
    }

    /**
     * Swaps languages and texts without translating. For example, Auto→es becomes es→Auto.
     */
    fun swap() {
        val s = _state.value
        _state.value = s.copy(
            from = s.to,
            to = s.from,
            original = s.translated,
            translated = s.original,
        )
        sourceText = s.translated
    }

    /** The text to translate, typed or pasted when the source is empty. */
    fun onSourceChange(text: String) {
        sourceText = text
        _state.value = _state.value.copy(original = text)
    }

    fun clear() = onSourceChange("")

    /** Copies the translation to the clipboard. */
    fun copyTranslation() {
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("Translation", _state.value.translated))
    }

    /** Opens the share sheet with the translation. */
    fun shareTranslation() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, _state.value.translated)
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun toggleShowOriginal() {
        _state.value = _state.value.copy(showOriginal = !_state.value.showOriginal)
    }

    private companion object {
        val AUTO = Language("auto", "Auto")
    }
}
