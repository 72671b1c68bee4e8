/*
 * Keeps the model id, language code and translate flag in a private preferences file. Getters read
 * storage each time, and setters write with apply, which updates memory at once and disk in the
 * background.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.whisper

import android.content.Context

/**
 * Small SharedPreferences wrapper holding the Whisper settings.
 */
class WhisperPrefs(context: Context) {
    /**
     * Using the application context keeps this wrapper from holding on to an Activity.
     */
    private val prefs =
        context.applicationContext.getSharedPreferences("whisper_prefs", Context.MODE_PRIVATE)

    var activeModelId: String?
        get() = prefs.getString(KEY_MODEL, null)
        set(value) = prefs.edit().putString(KEY_MODEL, value).apply()

    /** Empty string means auto-detect. */
    var languageCode: String
        get() = prefs.getString(KEY_LANG, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LANG, value).apply()

    var translate: Boolean
        get() = prefs.getBoolean(KEY_TRANSLATE, false)
        set(value) = prefs.edit().putBoolean(KEY_TRANSLATE, value).apply()

    private companion object {
        const val KEY_MODEL = "active_model_id"
        const val KEY_LANG = "language_code"
        const val KEY_TRANSLATE = "translate"
    }
}
