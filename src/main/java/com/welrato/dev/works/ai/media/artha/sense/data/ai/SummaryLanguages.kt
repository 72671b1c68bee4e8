/*
 * Fixed set of languages a summary can be written in, with ORIGINAL first to keep the source
 * language, plus a lookup from code to display name.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.ai

import com.welrato.dev.works.ai.media.artha.sense.data.whisper.WhisperLanguage

/**
 * Output languages for the summary.
 *  - The entry with an empty code stands for the original language (no translation).
 */
object SummaryLanguages {
    val ORIGINAL = WhisperLanguage(code = "", name = "Original language")

    /**
     * Order is kept as written; ORIGINAL is first, so nameFor checks it before every other entry.
     */
    val list: List<WhisperLanguage> = listOf(
        ORIGINAL,
        WhisperLanguage("en", "English"),
        WhisperLanguage("te", "Telugu"),
        WhisperLanguage("hi", "Hindi"),
        WhisperLanguage("ta", "Tamil"),
        WhisperLanguage("kn", "Kannada"),
        WhisperLanguage("ml", "Malayalam"),
        WhisperLanguage("bn", "Bengali"),
        WhisperLanguage("mr", "Marathi"),
        WhisperLanguage("gu", "Gujarati"),
        WhisperLanguage("ur", "Urdu"),
        WhisperLanguage("es", "Spanish"),
        WhisperLanguage("fr", "French"),
        WhisperLanguage("de", "German"),
        WhisperLanguage("it", "Italian"),
        WhisperLanguage("pt", "Portuguese"),
        WhisperLanguage("ru", "Russian"),
        WhisperLanguage("ar", "Arabic"),
        WhisperLanguage("zh", "Chinese"),
        WhisperLanguage("ja", "Japanese"),
        WhisperLanguage("ko", "Korean"),
        WhisperLanguage("id", "Indonesian"),
        WhisperLanguage("tr", "Turkish"),
        WhisperLanguage("vi", "Vietnamese"),
    )

    /**
     * Linear search on the exact, case-sensitive code; an unlisted code such as "xx" or "EN" falls
     * back to the ORIGINAL name instead of failing.
     */
    fun nameFor(code: String): String = list.firstOrNull { it.code == code }?.name
        ?: ORIGINAL.name
}
