package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiPrefs
import com.welrato.dev.works.ai.media.artha.sense.data.ai.SummaryLanguages
import com.welrato.dev.works.ai.media.artha.sense.data.local.AppPreferences
import com.welrato.dev.works.ai.media.artha.sense.data.local.ThemeMode
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.WhisperLanguage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Settings ViewModel. Exposes the persisted theme preference and the AI
 * preferences (summary + translation languages), which live behind [AiPrefs].
 */
class SettingsViewModel(
    private val context: Context,
    private val appPrefs: AppPreferences,
) : ViewModel() {

    /**
     * Reads "system" until the first stored value arrives; upstream collection stops 5 s after the
     * last collector leaves.
     */
    val themeMode: StateFlow<String> = appPrefs.themeMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ThemeMode.SYSTEM)

    // AI preferences, read once at construction and mirrored in state flows.
    private val aiPrefs = AiPrefs(context)
    /**
     * Read once here, so later writes to AiPrefs made elsewhere are not reflected.
     */
    private val _summaryLang = MutableStateFlow(aiPrefs.summaryLangCode)
    val summaryLang: StateFlow<String> = _summaryLang.asStateFlow()
    private val _translateLang = MutableStateFlow(aiPrefs.translateLangCode)
    val translateLang: StateFlow<String> = _translateLang.asStateFlow()

    /** The language list offered for summary / translation. */
    val languages: List<WhisperLanguage> = SummaryLanguages.list

    fun langName(code: String): String = SummaryLanguages.nameFor(code)

    fun setThemeMode(mode: String) {
        // Fire-and-forget; themeMode changes only once appPrefs.themeMode emits the stored value.
        viewModelScope.launch { appPrefs.setThemeMode(mode) }
    }

    /** Persist the summary language and publish it. */
    fun setSummaryLang(code: String) {
        // Persist before publishing; if the write throws, state keeps the previous code.
        aiPrefs.summaryLangCode = code
        _summaryLang.value = code
    }

    /** Persist the translation target language and publish it. */
    fun setTranslateLang(code: String) {
        aiPrefs.translateLangCode = code
        _translateLang.value = code
    }
}
