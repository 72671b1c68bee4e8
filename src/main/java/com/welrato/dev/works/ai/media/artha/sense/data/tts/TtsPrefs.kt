/*
 * Persists the active TTS model id and the selected voice speaker id in private SharedPreferences,
 * with each setter writing asynchronously through apply(). Reads fall back to the catalog's
 * default model id and to speaker id 1 when nothing is stored.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.tts

import android.content.Context
import android.content.SharedPreferences

// ---------------------------------------------------------------------------
// Persisted state: active model and selected voice.
// ---------------------------------------------------------------------------
class TtsPrefs(context: Context) {
    /**
     * Both properties read and write this one preferences file, so they always share state across
     * instances.
     */
    private val prefs = context.getSharedPreferences("tts_prefs", Context.MODE_PRIVATE)

    /**
     * Assigning null removes the stored key, so the next read returns the catalog default again
     * instead of null.
     */
    var activeModelId: String?
        get() = prefs.getString(KEY_ACTIVE_MODEL, TtsModelCatalog.default.id)
        set(value) = prefs.edit().putString(KEY_ACTIVE_MODEL, value).apply()

    /** Selected voice (speaker id) within the active model. */
    var voiceSid: Int
        get() = prefs.getInt(KEY_VOICE_SID, 1)
        set(value) = prefs.edit().putInt(KEY_VOICE_SID, value).apply()

    companion object {
        private const val KEY_ACTIVE_MODEL = "active_model_id"
        private const val KEY_VOICE_SID = "voice_sid"
    }
}
