/*
 * Wraps the private "ai_prefs" SharedPreferences with typed properties for the chosen model id and
 * two language codes. Each setter saves with apply, which writes to disk asynchronously.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.ai

import android.content.Context
import android.content.SharedPreferences

class AiPrefs(context: Context) {

    /**
     * Uses the application context, so an instance holds no reference to the Activity or Service
     * that created it.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("ai_prefs", Context.MODE_PRIVATE)

    var activeModelId: String?
        get() = prefs.getString(KEY_MODEL, null)
        set(value) = prefs.edit().putString(KEY_MODEL, value).apply()

    var summaryLangCode: String
        get() = prefs.getString(KEY_SUMMARY_LANG, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SUMMARY_LANG, value).apply()

    var translateLangCode: String
        get() = prefs.getString(KEY_TRANSLATE_LANG, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TRANSLATE_LANG, value).apply()

    companion object {
        private const val KEY_MODEL = "active_ai_model_id"
        private const val KEY_SUMMARY_LANG = "summary_lang_code"
        private const val KEY_TRANSLATE_LANG = "translate_lang_code"
    }
}
