/*
 * A stand-in for LiteRT-LM (com.google.ai.edge.litertlm), the on-device language model runtime,
 * whose served Android package holds only native code. It has only the members that GemmaEngine
 * calls. The engine loads a model file that exists and is not empty; the GPU backend fails as on a
 * machine without a GPU. A conversation streams, through MessageCallback, a reply that it works out
 * from the text it is sent: for a summary request, bullet points made from the leading sentences
 * of the text after the system prompt; for a chat turn (ending in "Assistant:"), the document's
 * sentence that shares most words with the user's question; with no document, the earlier turns'
 * sentence that shares most words with it, else a line made of the question's own words.
 * cancelProcess stops the stream.
 */
package com.google.ai.edge.litertlm

import java.io.File

/** Where the model runs. */
sealed class Backend {
    class CPU : Backend()
    class GPU : Backend()
}

class EngineConfig(
    val modelPath: String,
    val backend: Backend,
    val visionBackend: Backend? = null,
    val audioBackend: Backend? = null,
    val maxNumTokens: Int? = null,
)

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double)

class ConversationConfig(val samplerConfig: SamplerConfig? = null)

sealed class Content {
    data class Text(val text: String) : Content()
}

class Contents private constructor(val contents: List<Content>) {
    companion object {
        fun of(contents: List<Content>): Contents = Contents(contents)
    }
}

/** One streamed piece of a reply; its text is its toString(). */
class Message(private val text: String) {
    override fun toString(): String = text
}

interface MessageCallback {
    fun onMessage(message: Message)
    fun onDone()
    fun onError(throwable: Throwable)
}

class Engine(private val config: EngineConfig) {

    private var initialized = false

    /** Checks the model file; a GPU backend fails, as there is none here. */
    fun initialize() {
        val file = File(config.modelPath)
        require(file.isFile) { "Model file not found: ${config.modelPath}" }
        require(file.length() > 0L) { "Model file is empty: ${config.modelPath}" }
        if (config.backend is Backend.GPU) throw IllegalStateException("GPU backend unavailable: no GPU device found")
        initialized = true
    }

    fun createConversation(config: ConversationConfig): Conversation {
        check(initialized) { "Engine is not initialized" }
        return Conversation()
    }

    fun close() {
        initialized = false
    }
}

class Conversation internal constructor() {

    @Volatile private var cancelled = false

    /** Streams the reply word by word on its own thread. */
    fun sendMessageAsync(contents: Contents, callback: MessageCallback, extraContext: Map<String, Any> = emptyMap()) {
        cancelled = false
        val input = contents.contents.filterIsInstance<Content.Text>().joinToString("\n") { it.text }
        Thread {
            try {
                for (piece in Regex("\\S+\\s*").findAll(reply(input))) {
                    if (cancelled) return@Thread
                    callback.onMessage(Message(piece.value))
                    Thread.sleep(5)
                }
                if (!cancelled) callback.onDone()
            } catch (e: Exception) {
                callback.onError(e)
            }
        }.start()
    }

    fun cancelProcess() {
        cancelled = true
    }

    fun close() {
        cancelled = true
    }

    private fun reply(input: String): String {
        val text = input.trim()
        if (!text.endsWith("Assistant:")) {
            // Summary: the system prompt comes first, then a blank line, then the text.
            val body = text.substringAfter("\n\n", text).removeSuffix("/no_think")
            return sentences(body).take(3).joinToString("\n") { "- $it" }
        }
        val question = text.substringAfterLast("User: ").substringBefore("\nAssistant:")
        // The document is the block between two "-----" marker lines, else the text before the turn.
        val lines = text.lines()
        val start = lines.indexOfFirst { it.startsWith("-----") }
        val end = lines.withIndex().indexOfFirst { (i, l) -> i > start && l.startsWith("-----") }
        val document = if (start >= 0 && end > start) lines.subList(start + 1, end).joinToString("\n")
        else text.substringBeforeLast("User: ")
        val asked = words(question)
        val overlap = { s: String -> words(s).count { it in asked } }
        sentences(document).maxByOrNull(overlap)?.let { return it }
        // No document: the turns before the question, without their speaker labels.
        val earlier = text.substringBeforeLast("User: ").lines().drop(end + 1)
            .joinToString("\n") { it.removePrefix("User: ").removePrefix("Assistant: ") }
        return sentences(earlier).maxByOrNull(overlap)?.takeIf { overlap(it) > 0 }
            ?: "You asked about ${asked.joinToString(", ")}."
    }

    private fun sentences(text: String): List<String> =
        text.split(Regex("(?<=[.!?])\\s+|\\n+")).map { it.trim() }.filter { it.isNotEmpty() }

    private fun words(text: String): Set<String> =
        Regex("\\w+").findAll(text.lowercase()).map { it.value }.toSet()
}
