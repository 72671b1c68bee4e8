/*
 * Loads an on-device LiteRT-LM model and streams text replies from it. load builds the Engine and
 * opens a Conversation; generateStream reuses or replaces that conversation on each call; close
 * releases both and clears the shared fields. Without a prior load the stream fails with
 * IllegalStateException. Replies come as a cold Flow of text chunks produced on Dispatchers.IO,
 * which generate joins into one string.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.ai

import android.util.Log
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback
import com.google.ai.edge.litertlm.SamplerConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.toList

/**
 * Thin wrapper over the LiteRT-LM engine.
 *
 * Architecture:
 *  - One Conversation is kept alive between generations unless a
 *    fresh one is requested.
 *  - Pass `fresh=true` to start a brand-new Conversation.
 *  - Engine creation is resilient: tries GPU first, falls back to CPU
 *    on failure. Halves the context size on OOM.
 */
class GemmaEngine {

    private var engine: Engine? = null
    private var conversation: Conversation? = null

    /**
     * True only after load has opened a conversation; close, and a load that fails after its
     * opening close, leave it false.
     */
    val isLoaded: Boolean get() = conversation != null

    /**
     * Load the engine with backend-fallback + OOM-recovery.
     *
     * Strategy:
     *  1) Try GPU — fastest when it works
     *  2) On failure, try CPU
     *  3) On OOM in either, halve the context window (down to MIN_CONTEXT) and retry
     */
    fun load(modelPath: String) {
        // Releases any earlier model first, so a failed load leaves nothing loaded rather than the
        // old model.
        close()
        val file = File(modelPath)
        require(file.exists()) { "Model file missing: $modelPath" }

        fun build(useGpu: Boolean, ctx: Int): Engine {
            val config = EngineConfig(
                file.absolutePath,
                if (useGpu) Backend.GPU() else Backend.CPU(),
                null,
                null,
                ctx,
            )
            val eng = Engine(config)
            eng.initialize()
            return eng
        }

        var useGpu = true
        var ctx = 4096
        var built: Engine? = null

        // Trace: GPU at 4096 hits OOM, so it retries GPU at 2048. Another OOM cannot halve
        // further, so it moves to CPU at 2048. A failure on CPU that cannot be halved is rethrown.
        while (built == null) {
            try {
                Log.i(TAG, "load: building engine (gpu=$useGpu, ctx=$ctx) from ${file.name}")
                built = build(useGpu, ctx)
            } catch (e: Throwable) {
                Log.w(TAG, "load: build failed (gpu=$useGpu, ctx=$ctx): ${e.message}")
                if (isOom(e) && ctx > MIN_CONTEXT) {
                    ctx = (ctx / 2).coerceAtLeast(MIN_CONTEXT)
                    continue
                }
                if (!useGpu) throw e
                // Retry on CPU with the same context size
                useGpu = false
            }
        }
        engine = built
        conversation = newConversation(built)
        Log.i(TAG, "load: ready")
    }

    /**
     * Every conversation, whether from load or from a fresh generation, uses top-k 40, top-p 0.9
     * and temperature 0.7.
     */
    private fun newConversation(eng: Engine): Conversation =
        eng.createConversation(
            ConversationConfig(
                samplerConfig = SamplerConfig(
                    topK = 40,
                    topP = 0.9,
                    temperature = 0.7,
                ),
            )
        )

    /**
     * Stream a generation. If [fresh] is true, cancels any in-flight
     * generation and starts a brand-new Conversation. Otherwise reuses
     * the current one.
     */
    fun generateStream(
        prompt: String,
        system: String? = null,
        fresh: Boolean = true,
    ): Flow<String> = callbackFlow {
        // Inside callbackFlow, close(...) is the flow channel's close, which ends collection with
        // the given error; it does not call GemmaEngine.close.
        val eng = engine
        if (eng == null) {
            close(IllegalStateException("No model loaded"))
            return@callbackFlow
        }

        // Fresh requests drop the old conversation's history. Errors while cancelling or closing
        // it are ignored, but a failure to create the new conversation ends the flow with that
        // error.
        if (fresh) {
            runCatching { conversation?.cancelProcess() }
            runCatching { conversation?.close() }
            val newConv = runCatching { newConversation(eng) }
            newConv.exceptionOrNull()?.let {
                close(it)
                return@callbackFlow
            }
            conversation = newConv.getOrThrow()
        }

        val conv = conversation
        if (conv == null) {
            close(IllegalStateException("No model loaded"))
            return@callbackFlow
        }

        // For system "Be brief" and prompt "Hi", the model receives "Be brief\n\nHi"; a null or
        // blank system sends only the prompt.
        val fullInput = if (system.isNullOrBlank()) prompt else "$system\n\n$prompt"
        Log.i(TAG, "generate: prompt=${prompt.length} chars, " +
                "system=${system?.length ?: 0} chars → sending")

        // Counts non-empty chunks and is used only in log lines; empty chunks are neither counted
        // nor emitted.
        var tokenCount = 0
        val callback = object : MessageCallback {
            override fun onMessage(message: Message) {
                val chunk = message.toString()
                if (chunk.isNotEmpty()) {
                    tokenCount++
                    trySend(chunk)
                }
            }

            override fun onDone() {
                Log.i(TAG, "generate: done after $tokenCount tokens")
                close()
            }

            override fun onError(throwable: Throwable) {
                Log.e(TAG, "generate: error after $tokenCount tokens", throwable)
                close(throwable)
            }
        }

        try {
            conv.sendMessageAsync(
                Contents.of(listOf(Content.Text(fullInput))),
                callback,
                emptyMap(),
            )
        } catch (e: Exception) {
            Log.e(TAG, "generate: sendMessageAsync threw", e)
            close(e)
        }

        // Runs whenever the channel closes, including when the collector cancels early, so
        // cancelling collection stops the model mid-reply.
        awaitClose {
            runCatching { conv.cancelProcess() }
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Starts a fresh conversation, collects every chunk and concatenates them; a stream error is
     * thrown here, and no partial text is returned.
     */
    suspend fun generate(prompt: String, system: String? = null): String =
        generateStream(prompt, system, true).toList().joinToString("")

    /**
     * Each release step is wrapped on its own so that one failure does not skip the rest; both
     * fields are nulled either way.
     */
    fun close() {
        runCatching { conversation?.cancelProcess() }
        runCatching { conversation?.close() }
        runCatching { engine?.close() }
        conversation = null
        engine = null
    }

    /**
     * Lowercases the message and counts any mention of memory, allocation or the listed markers as
     * OOM, so load halves the context for such errors rather than switching backend.
     */
    private fun isOom(e: Throwable): Boolean {
        val msg = (e.message ?: "").lowercase()
        return e is OutOfMemoryError ||
               msg.contains("out of memory") ||
               msg.contains("oom") ||
               msg.contains("alloc") ||
               msg.contains("memory") ||
               msg.contains("rt_assert")
    }

    private companion object {
        const val TAG = "ArthaLLM"
        /**
         * Floor for halving the context; from the 4096 start, only one halving is possible.
         */
        const val MIN_CONTEXT = 2048
    }
}
