package com.welrato.dev.works.ai.media.artha.sense.data.history

/**
 * One stored history entry. Capped by [HistoryStore].
 */
data class HistoryEntry(
    val id: Long,
    val kind: String,
    val source: String,
    val title: String,
    val text: String,
    val createdAt: Long,
    val summary: String = "",
    val translatedLang: String = "",  // language of translatedText ("" = none)
    val translatedText: String = "",
)
