/*
 * Maps a failure to a user-facing sentence by its message text: exact codes first, then the
 * missing-file prefix, then memory errors, then blank messages, with anything else shown verbatim.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.ai

/**
 * Turns a failure from [AiManager] or [GemmaEngine] into text for the user.
 */
object AiErrors {

    fun message(t: Throwable): String {
        val msg = t.message.orEmpty()
        // The first matching branch wins; "Model file missing: low memory" gets the missing-file
        // text, not the memory one.
        return when {
            msg == "unsupported" -> "On-device AI needs Android 12 or newer."
            msg == "no-model" -> "No language model installed. Download one in Settings → Offline models."
            msg.startsWith("Model file missing") -> "The language model file is missing. Download it again in Settings → Offline models."
            t is OutOfMemoryError || msg.contains("memory", ignoreCase = true) ->
                "Not enough memory to run the language model. Try a smaller model."
            msg.isBlank() -> "The language model failed. Please try again."
            else -> "The language model failed: $msg"
        }
    }
}
