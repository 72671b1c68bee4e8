/*
 * Persists conversations as one JSON array in chats.json under the app's files directory. Every
 * public call reads the whole file, and save and delete rewrite it in full. All of this runs under
 * one shared lock, so read-modify-write steps within this process don't interleave. Entries are
 * kept with the most recently updated first and capped at MAX.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.chat

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object ChatStore {
    private const val MAX = 100
    private val lock = Any()

    private fun file(context: Context) = File(context.filesDir, "chats.json")

    /**
     * A missing file, or any failure while reading or parsing it, yields an empty list.
     */
    fun all(context: Context): List<ChatConversation> = synchronized(lock) {
        val f = file(context)
        if (!f.exists()) return emptyList()
        runCatching {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
                .sortedByDescending { it.updatedAt }
        }.getOrElse { emptyList() }
    }

    fun get(context: Context, id: Long): ChatConversation? =
        all(context).firstOrNull { it.id == id }

    /**
     * Replaces any entry with the same id, then keeps the 100 most recently updated; for example,
     * adding a 101st conversation drops whichever has the oldest updatedAt, even if that is the
     * new one.
     */
    fun save(context: Context, convo: ChatConversation) = synchronized(lock) {
        // The call to all() re-enters the same lock, which JVM monitors allow.
        val list = all(context).filterNot { it.id == convo.id }.toMutableList()
        list.add(convo)
        val sorted = list.sortedByDescending { it.updatedAt }.take(MAX)
        write(context, sorted)
    }

    fun delete(context: Context, id: Long) = synchronized(lock) {
        write(context, all(context).filterNot { it.id == id })
    }

    private fun write(context: Context, list: List<ChatConversation>) {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        file(context).writeText(arr.toString())
    }

    private fun toJson(c: ChatConversation): JSONObject = JSONObject().apply {
        put("id", c.id)
        put("title", c.title)
        put("sourceId", c.sourceId ?: JSONObject.NULL)
        put("sourceTitle", c.sourceTitle ?: JSONObject.NULL)
        put("createdAt", c.createdAt)
        put("updatedAt", c.updatedAt)
        val msgs = JSONArray()
        c.messages.forEach { m -> msgs.put(JSONObject().put("u", m.fromUser).put("t", m.text)) }
        put("messages", msgs)
    }

    /**
     * A missing title falls back to "Chat", and missing timestamps fall back to the id; JSON null
     * source fields become Kotlin null.
     */
    private fun fromJson(o: JSONObject): ChatConversation {
        val msgs = o.optJSONArray("messages") ?: JSONArray()
        return ChatConversation(
            id = o.getLong("id"),
            title = o.optString("title", "Chat"),
            sourceId = if (o.isNull("sourceId")) null else o.optLong("sourceId"),
            sourceTitle = if (o.isNull("sourceTitle")) null else o.optString("sourceTitle"),
            createdAt = o.optLong("createdAt", o.getLong("id")),
            updatedAt = o.optLong("updatedAt", o.getLong("id")),
            messages = (0 until msgs.length()).map { i ->
                val m = msgs.getJSONObject(i)
                StoredMessage(m.optBoolean("u"), m.optString("t"))
            },
        )
    }
}
