/*
 * Pairs Whisper language codes with display names for selection, including an AUTO entry whose
 * empty code stands for auto-detection, and keeps a separate list of language names with no codes.
 * nameFor searches only the coded list, so the name it returns always matches one of the
 * selectable entries.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.whisper

/**
 * The names in allSupported have no codes and include languages missing from list, so nameFor
 * cannot resolve them.
 */
object WhisperLanguages {
    /** An empty code means "auto-detect". */
    val AUTO = WhisperLanguage("", "Auto-detect")

    /**
     * Entries are in display order with AUTO first, and nameFor takes the first match: "hi" gives
     * "Hindi", while "" and any code not listed here, such as "xx", give "Auto-detect".
     */
    val list: List<WhisperLanguage> = listOf(
        AUTO,
        WhisperLanguage("en", "English"),
        WhisperLanguage("hi", "Hindi"),
        WhisperLanguage("te", "Telugu"),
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
        WhisperLanguage("nl", "Dutch"),
        WhisperLanguage("pl", "Polish"),
    )

    /** Names of all languages Whisper supports. */
    val allSupported: List<String> = listOf(
        "English", "Chinese", "German", "Spanish", "Russian", "Korean", "French",
        "Japanese", "Portuguese", "Turkish", "Polish", "Catalan", "Dutch", "Arabic",
        "Swedish", "Italian", "Indonesian", "Hindi", "Finnish", "Vietnamese", "Hebrew",
        "Ukrainian", "Greek", "Malay", "Czech", "Romanian", "Danish", "Hungarian",
        "Tamil", "Norwegian", "Thai", "Urdu", "Croatian", "Bulgarian", "Lithuanian",
        "Latin", "Maori", "Malayalam", "Welsh", "Slovak", "Telugu", "Persian",
        "Latvian", "Bengali", "Serbian", "Azerbaijani", "Slovenian", "Kannada",
        "Estonian", "Macedonian", "Breton", "Basque", "Icelandic", "Armenian",
        "Nepali", "Mongolian", "Bosnian", "Kazakh", "Albanian", "Swahili",
        "Galician", "Marathi", "Punjabi", "Sinhala", "Khmer", "Shona", "Yoruba",
        "Somali", "Afrikaans", "Occitan", "Georgian", "Belarusian", "Tajik", "Sindhi",
        "Gujarati", "Amharic", "Yiddish", "Lao", "Uzbek", "Faroese", "Haitian Creole",
        "Pashto", "Turkmen", "Nynorsk", "Maltese", "Sanskrit", "Luxembourgish",
        "Burmese", "Tibetan", "Tagalog", "Malagasy", "Assamese", "Tatar", "Hawaiian",
        "Lingala", "Hausa", "Bashkir", "Javanese", "Sundanese", "Cantonese",
    )

    /** Display name for a language code, falling back to the auto-detect label. */
    fun nameFor(code: String): String = list.firstOrNull { it.code == code }?.name ?: AUTO.name
}
