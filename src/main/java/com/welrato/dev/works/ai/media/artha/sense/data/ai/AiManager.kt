/*
 * Runs on-device summaries and document-grounded chat on one shared GemmaEngine, loaded from the
 * model file that AiModelStore reports as active. Every entry point checks platform support and
 * model presence, builds a system prompt and a user prompt, and then under the mutex reloads the
 * engine if the active file changed. The blocking variants also generate while holding the lock.
 * The streaming variants release the lock once loading is done and return the engine's flow.
 * cleanOutput and isThinking post-process raw model text that may contain think blocks and special
 * tokens.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.ai

import android.content.Context
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object AiManager {

    data class ChatTurn(val fromUser: Boolean, val text: String)

    private val engine = GemmaEngine()
    private val mutex = Mutex()

    /**
     * Absolute path of the model the engine last loaded. When it differs from the active file, or
     * the engine reports not loaded, the next call loads again; unload resets it to null to force
     * that.
     */
    private var loadedPath: String? = null

    /**
     * Requires Android 12 (API level 31, S) or newer.
     */
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    fun hasModel(context: Context): Boolean =
        AiModelStore.activeModelFile(context) != null

    // Keeps the newest turns that fit the history budget; the latest turn is always kept.
    private fun recentHistory(history: List<ChatTurn>): List<ChatTurn> {
        val kept = mutableListOf<ChatTurn>()
        var used = 0
        for (t in history.asReversed()) {
            // The extra 8 per turn covers the "User: " or "Assistant: " label and newline added
            // when turns are joined. With the 4500 budget and three 2000-char turns, the two
            // newest cost 4016. The third would reach 6024, so it is dropped.
            val cost = t.text.length + 8
            // Because of the isNotEmpty check, a single latest turn longer than the budget is
            // still kept on its own.
            if (used + cost > HISTORY_BUDGET_CHARS && kept.isNotEmpty()) break
            kept.add(t)
            used += cost
        }
        // Turns were collected newest-first, so reversing again restores chronological order for
        // the prompt.
        return kept.asReversed()
    }

    fun cleanOutput(raw: String): String {
        // Non-greedy and dot-all, so each complete think block is removed separately, even across
        // lines.
        var s = raw.replace(Regex("(?s)<think>.*?</think>"), "")
        val open = s.indexOf("<think>")
        // Cuts off a reasoning block still open at the end, as happens mid-stream. For example,
        // "Answer <think>partial" becomes "Answer".
        if (open >= 0) s = s.substring(0, open)
        // Strips special tokens shaped like <|...|> and any leftover lone tags. For example,
        // "<think>a</think>Hi<|end|>" yields "Hi".
        return s.replace(Regex("<\\|[^>]*\\|>"), "")
            .replace("<think>", "").replace("</think>", "")
            .trim()
    }

    fun isThinking(raw: String): Boolean {
        val lastOpen = raw.lastIndexOf("<think>")
        if (lastOpen < 0) return false
        // Returns true only when the last opening tag has no closing tag after it, meaning the
        // text currently ends inside a reasoning block.
        return raw.indexOf("</think>", lastOpen) < 0
    }

    // Reasoning-capable models are told to skip their thinking phase.
    private fun applyThinkingPolicy(context: Context, prompt: String): String {
        val model = AiModelStore.activeModel(context)
        return if (model?.thinking == true) "$prompt /no_think" else prompt
    }

    suspend fun summarize(
        context: Context,
        text: String,
        outputLanguage: String = "",
        customRules: String = "",
    ): String = mutex.withLock {
        // error throws IllegalStateException; the message strings "unsupported" and "no-model" are
        // what distinguish the two failures.
        if (!isSupported()) error("unsupported")
        val file = AiModelStore.activeModelFile(context)
            ?: error("no-model")
        val system = buildString {
            append(
                "You are a precise summarizer. Summarize the transcript below into clear, " +
                    "concise bullet points capturing only the key information actually present. " +
                    "Do not invent details. Keep it faithful and brief.",
            )
            if (customRules.isNotBlank()) append(" Follow these extra instructions from the user: ${customRules.trim()}.")
            if (outputLanguage.isNotBlank()) append(" Write the entire summary in $outputLanguage.")
        }
        // Loading and generation run on Dispatchers.Default while the mutex is still held, so
        // blocking calls never overlap on the engine.
        withContext(Dispatchers.Default) {
            if (loadedPath != file.absolutePath || !engine.isLoaded) {
                engine.load(file.absolutePath)
                loadedPath = file.absolutePath
            }
            engine.generate(text, system)
        }
    }

    suspend fun summarizeStream(
        context: Context,
        text: String,
        outputLanguage: String = "",
        customRules: String = "",
    ): Flow<String> {
        if (!isSupported()) error("unsupported")
        val file = AiModelStore.activeModelFile(context)
            ?: error("no-model")
        val system = buildString {
            append(
                "You are a precise summarizer. Summarize the transcript below into clear, " +
                    "concise bullet points capturing only the key information actually present. " +
                    "Do not invent details. Keep it faithful and brief.",
            )
            if (customRules.isNotBlank()) append(" Follow these extra instructions from the user: ${customRules.trim()}.")
            if (outputLanguage.isNotBlank()) append(" Write the entire summary in $outputLanguage.")
        }
        // Only the load step is serialized here; generation happens when the caller collects the
        // returned flow, after the lock is released.
        mutex.withLock {
            withContext(Dispatchers.Default) {
                if (loadedPath != file.absolutePath || !engine.isLoaded) {
                    engine.load(file.absolutePath)
                    loadedPath = file.absolutePath
                }
            }
        }
        // The thinking policy is applied to the transcript itself, so a suffix may be appended
        // after the text.
        return engine.generateStream(applyThinkingPolicy(context, text), system, fresh = true)
    }

    suspend fun chat(
        context: Context,
        sourceText: String,
        history: List<ChatTurn>,
        question: String,
    ): String = mutex.withLock {
        if (!isSupported()) error("unsupported")
        val file = AiModelStore.activeModelFile(context)
            ?: error("no-model")

        val system =
            "You are a warm, friendly AI assistant having a natural one-on-one conversation with " +
            "the user, like a helpful friend. You have already read and fully remember the document " +
            "provided below as background knowledge — draw on it naturally when the user asks about " +
            "it or when it's relevant, but you are NOT limited to it. Chat normally about anything. " +
            "If the user simply greets you (e.g. \"hi\"), greet them back warmly and briefly — do " +
            "NOT dump document details unless they ask. Be natural, concise and personable.\n\n" +
            "----- DOCUMENT YOU REMEMBER (background context only) -----\n" +
            sourceText.take(MAX_CONTEXT_CHARS) +
            "\n----- END OF DOCUMENT -----"

        val convo = recentHistory(history).joinToString("\n") {
            (if (it.fromUser) "User: " else "Assistant: ") + it.text
        }
        // The prompt ends with "Assistant:" so the model continues as the assistant. With an empty
        // history, convo is blank and only the question line is sent.
        val prompt = if (convo.isBlank()) "User: $question\nAssistant:"
                     else "$convo\nUser: $question\nAssistant:"
        withContext(Dispatchers.Default) {
            if (loadedPath != file.absolutePath || !engine.isLoaded) {
                engine.load(file.absolutePath)
                loadedPath = file.absolutePath
            }
            engine.generate(prompt, system)
        }
    }

    suspend fun chatStream(
        context: Context,
        sourceText: String,
        history: List<ChatTurn>,
        question: String,
    ): Flow<String> {
        if (!isSupported()) error("unsupported")
        val file = AiModelStore.activeModelFile(context)
            ?: error("no-model")
        val system =
            "You are a warm, friendly AI assistant having a natural one-on-one conversation with " +
            "the user, like a helpful friend. You have already read and fully remember the document " +
            "provided below as background knowledge — draw on it naturally when the user asks about " +
            "it or when it's relevant, but you are NOT limited to it. Chat normally about anything. " +
            "If the user simply greets you (e.g. \"hi\"), greet them back warmly and briefly — do " +
            "NOT dump document details unless they ask. Be natural, concise and personable.\n\n" +
            "----- DOCUMENT YOU REMEMBER (background context only) -----\n" +
            sourceText.take(MAX_CONTEXT_CHARS) +
            "\n----- END OF DOCUMENT -----"
        val convo = recentHistory(history).joinToString("\n") {
            (if (it.fromUser) "User: " else "Assistant: ") + it.text
        }
        val prompt = if (convo.isBlank()) "User: $question\nAssistant:"
                     else "$convo\nUser: $question\nAssistant:"
        // The prompt strings are built before locking, so the mutex covers only the model load.
        mutex.withLock {
            withContext(Dispatchers.Default) {
                if (loadedPath != file.absolutePath || !engine.isLoaded) {
                    engine.load(file.absolutePath)
                    loadedPath = file.absolutePath
                }
            }
        }
        return engine.generateStream(applyThinkingPolicy(context, prompt), system, fresh = true)
    }

    fun unload() {
        // A failure while closing is swallowed, so loadedPath is still cleared.
        runCatching { engine.close() }
        loadedPath = null
    }

    /**
     * Character cap on the document text embedded in chat system prompts.
     */
    private const val MAX_CONTEXT_CHARS = 6000

    /**
     * Character budget for past chat turns, counted with the per-turn overhead used in
     * recentHistory.
     */
    private const val HISTORY_BUDGET_CHARS = 4500
}
