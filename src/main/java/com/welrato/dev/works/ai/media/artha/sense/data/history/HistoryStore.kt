/*
 * Keeps a capped list of history entries as one JSON array file in the app's files directory. Each
 * mutator reads the whole list through all, changes it in memory and rewrites the file through
 * write. All public methods lock on this object, so each read-modify-write runs as one step within
 * the process.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.history

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Small JSON-file history of entries. */
object HistoryStore {
    /**
     * Add keeps only the 200 newest entries by createdAt, dropping older ones each time it runs.
     */
    private const val MAX = 200
    private const val FILE = "history.json"
    private fun file(context: Context) = File(context.filesDir, FILE)

    @Synchronized
    fun all(context: Context): List<HistoryEntry> {
        val f = file(context)
        if (!f.exists()) return emptyList()
        // A missing id or malformed JSON fails the whole read and yields an empty list, so the
        // next mutator rewrites the file from that empty list.
        return runCatching {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                HistoryEntry(
                    id = o.getLong("id"),
                    kind = o.optString("kind"),
                    source = o.optString("source"),
                    title = o.optString("title"),
                    text = o.optString("text"),
                    createdAt = o.optLong("createdAt"),
                    summary = o.optString("summary", ""),
                    translatedLang = o.optString("translatedLang", ""),
                    translatedText = o.optString("translatedText", ""),
                )
            }.sortedByDescending { it.createdAt }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun add(context: Context, entry: HistoryEntry) {
        // distinctBy keeps the first occurrence, so a stored entry wins over a new one with the
        // same id; re-adding id 5 leaves the old entry unchanged.
        val next = (all(context) + entry)
            .distinctBy { it.id }
            .sortedByDescending { it.createdAt }
            .take(MAX)
        write(context, next)
    }

    @Synchronized
    fun setSummary(context: Context, id: Long, summary: String) {
        // An unknown id changes nothing, but the file is still rewritten.
        write(context, all(context).map { if (it.id == id) it.copy(summary = summary) else it })
    }

    @Synchronized
    fun setTranslated(context: Context, id: Long, lang: String, text: String) {
        write(context, all(context).map {
            if (it.id == id) it.copy(translatedLang = lang, translatedText = text) else it
        })
    }

    @Synchronized
    fun delete(context: Context, id: Long) {
        write(context, all(context).filterNot { it.id == id })
    }

    @Synchronized
    fun clear(context: Context) {
        file(context).delete()
    }

    private fun write(context: Context, list: List<HistoryEntry>) {
        val arr = JSONArray()
        for (e in list) {
            arr.put(JSONObject()
                .put("id", e.id)
                .put("kind", e.kind)
                .put("source", e.source)
                .put("title", e.title)
                .put("text", e.text)
                .put("createdAt", e.createdAt)
                .put("summary", e.summary)
                .put("translatedLang", e.translatedLang)
                .put("translatedText", e.translatedText))
        }
        // Write errors are ignored, so callers get no sign that a change was not saved.
        runCatching { file(context).writeText(arr.toString()) }
    }
}
