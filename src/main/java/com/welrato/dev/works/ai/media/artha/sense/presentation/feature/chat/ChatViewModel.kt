/*
 * Runs one chat screen. It keeps a conversation's messages in a state flow and streams each reply
 * from AiManager into a growing assistant message. It saves the conversation through ChatStore
 * after each reply or compaction. The launch intent decides whether to reopen a stored
 * conversation, start one that uses the current source's text as memory, or start a general chat.
 * A busy flag allows only one send or compaction at a time, and recomputeMemory runs after every
 * change to the messages so the memory gauge follows the text length.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiErrors
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiManager
import com.welrato.dev.works.ai.media.artha.sense.data.chat.ChatConversation
import com.welrato.dev.works.ai.media.artha.sense.data.chat.ChatSession
import com.welrato.dev.works.ai.media.artha.sense.data.chat.ChatStore
import com.welrato.dev.works.ai.media.artha.sense.data.chat.StoredMessage
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryStore
import com.welrato.dev.works.ai.media.artha.sense.data.session.SourceSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    private val context: Context,
    private val session: SourceSession,
    private val chatSession: ChatSession,
) : ViewModel() {

    /**
     * Null means a general chat with no linked document; persist stores this as the conversation's
     * sourceId.
     */
    private var sourceId: Long? = null
    /** The linked source's own title, which an opened conversation does not show as its title. */
    private var sourceTitle: String? = null
    /**
     * Taken from the clock when a chat starts or reopened from the store; persist also writes it
     * as createdAt.
     */
    private var conversationId: Long = now()
    /**
     * Sent to chatStream as memory with every message, and counted toward memory up to DOC_CAP
     * characters.
     */
    private var sourceText: String = ""
    private val _state = MutableStateFlow(
        ChatUiState(
            source = ChatSource("New chat", "General"),
            messages = emptyList(),
            suggestions = SUGGESTIONS,
            needsModel = !AiManager.hasModel(context),
        ),
    )
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /**
     * Message ids are unique only within the current list; openConversation and compact restart
     * them at 1.
     */
    internal var nextId = 1L
    /**
     * Set before any coroutine launches and cleared on every path that ends one, so send and
     * compact never overlap.
     */
    private var busy = false

    init {
        load(chatSession.intent)
    }

    private fun load(intent: ChatSession.Intent) {
        when (intent) {
            is ChatSession.Intent.Existing -> openConversation(intent.conversationId)
            ChatSession.Intent.FromCurrentSource ->
                session.value?.let { startNew(it.id, it.title, it.text) }
                    ?: startNew(null, "New chat", "")
            ChatSession.Intent.General ->
                startNew(null, "New chat", "")
        }
    }

    private fun startNew(sourceId: Long?, title: String, memory: String) {
        conversationId = now()
        this.sourceId = sourceId
        // Kept only for linked chats, so newChat on a general chat reuses the title currently
        // shown instead.
        sourceTitle = title.takeIf { sourceId != null }
        sourceText = memory
        _state.update {
            it.copy(
                source = ChatSource(title, if (sourceId != null) "Memory: $title" else "General"),
                messages = emptyList(),
                isThinking = false,
                needsModel = !AiManager.hasModel(context),
            )
        }
        recomputeMemory()
    }

    /**
     * Keeps the source and memory but takes a new id and clears the messages, so the earlier
     * conversation stays stored under its old id.
     */
    fun newChat() = startNew(sourceId, sourceTitle ?: _state.value.source.title, sourceText)

    fun openConversation(id: Long) {
        // An unknown id leaves the current chat untouched.
        val convo = ChatStore.get(context, id) ?: return
        conversationId = convo.id
        sourceId = convo.sourceId
        sourceTitle = convo.sourceTitle
        // If the linked source is no longer in HistoryStore, the chat goes on with empty memory.
        sourceText = convo.sourceId?.let { sid -> HistoryStore.all(context).firstOrNull { it.id == sid } }?.text ?: ""
        nextId = 1
        _state.update {
            it.copy(
                source = ChatSource(convo.title, if (convo.sourceId != null) "Memory: ${convo.sourceTitle ?: convo.title}" else "General"),
                messages = convo.messages.map { m -> ChatMessage(nextId++, m.text, m.fromUser) },
                isThinking = false,
                needsModel = !AiManager.hasModel(context),
            )
        }
        recomputeMemory()
    }

    fun history(): List<ChatHistoryItem> = ChatStore.all(context).map {
        // The subtitle is "Report · 4 messages" for a linked chat, or just "4 messages" for a
        // general one.
        ChatHistoryItem(it.id, it.title, "${it.sourceTitle?.let { "$it · " } ?: ""}${it.messages.size} messages")
    }

    fun send(text: String) {
        val trimmed = text.trim()
        // Once memory is full, nothing can be sent until compact or a new chat frees space.
        if (trimmed.isEmpty() || busy || _state.value.memoryFull) return
        if (_state.value.needsModel) return
        busy = true
        // History is captured before the new user message is added, so that message goes only as
        // the separate prompt argument.
        val history = _state.value.messages.map { AiManager.ChatTurn(it.fromUser, it.text) }
        _state.update {
            it.copy(
                messages = it.messages + ChatMessage(nextId++, trimmed, true),
                isThinking = true,
            )
        }
        recomputeMemory()
        viewModelScope.launch {
            // The first streamed chunk creates the assistant message; later chunks are appended to it.
            var assistantId: Long? = null
            try {
                // The first chunk also clears isThinking. If the stream ends with no chunks, no
                // assistant message is added.
                AiManager.chatStream(context, sourceText, history, trimmed).collect { delta ->
                    val id = assistantId
                    if (id == null) {
                        assistantId = nextId++
                        _state.update { it.copy(messages = it.messages + ChatMessage(assistantId, delta, false), isThinking = false) }
                    } else {
                        _state.update {
                            it.copy(messages = it.messages.map { m ->
                                if (m.id == id) m.copy(text = m.text + delta) else m
                            })
                        }
                    }
                }
            } catch (t: Throwable) {
                // A "no-model" failure gets specific setup guidance; every other error is worded
                // by AiErrors.
                val msg = if (t.message == "no-model")
                    "I need an offline model to answer. Download one in Settings → Offline models, then ask again."
                else AiErrors.message(t)
                _state.update { it.copy(messages = it.messages + ChatMessage(nextId++, msg, false)) }
            } finally {
                busy = false
                _state.update { it.copy(isThinking = false) }
                // Runs after both success and failure, so error messages are saved with the
                // conversation.
                persist()
                recomputeMemory()
            }
        }
    }

    fun compact() {
        if (busy) return
        val msgs = _state.value.messages
        if (msgs.isEmpty()) return
        busy = true; _state.update { it.copy(isThinking = true) }
        viewModelScope.launch {
            // Builds a transcript such as "User: hi\nAssistant: hello" for the summarizer.
            val convoText = msgs.joinToString("\n") { (if (it.fromUser) "User: " else "Assistant: ") + it.text }
            val recap = try {
                AiManager.summarize(context, convoText, "", "Summarize this conversation so it can be resumed later; keep key facts, decisions and the user's intent.")
            } catch (t: Throwable) {
                // A failure keeps the conversation and says why in a message, as a failed reply does.
                _state.update { it.copy(messages = it.messages + ChatMessage(nextId++, AiErrors.message(t), false), isThinking = false) }
                busy = false
                recomputeMemory()
                return@launch
            }
            // Ids restart at 1. If summarizing returns blank text, every message is dropped.
            nextId = 1
            val kept = if (recap.isBlank()) emptyList()
            else listOf(ChatMessage(nextId++, "🧠 Earlier conversation (compacted):\n$recap", false))
            _state.update { it.copy(messages = kept, isThinking = false) }
            busy = false
            persist()
            recomputeMemory()
        }
    }

    private fun persist() {
        val msgs = _state.value.messages
        if (msgs.isEmpty()) return
        // The first 48 characters of the first user message become the title. After compaction no
        // user message remains, so the shown source title is used.
        val title = msgs.firstOrNull { it.fromUser }?.text?.take(48) ?: _state.value.source.title
        ChatStore.save(context, ChatConversation(
            id = conversationId,
            title = title,
            sourceId = sourceId,
            sourceTitle = sourceTitle,
            createdAt = conversationId,
            updatedAt = now(),
            messages = msgs.map { StoredMessage(it.fromUser, it.text) },
        ))
    }

    private fun recomputeMemory() {
        // Example: an 8000-character document counts as 6000, and with 2000 characters of messages
        // the total is 8000. That gives 8000*100/11000 = 72 percent by integer division, and
        // memoryFull stays false until the total reaches 11000.
        val docChars = sourceText.take(DOC_CAP).length
        val msgChars = _state.value.messages.sumOf { it.text.length }
        val total = docChars + msgChars
        val pct = (total * 100 / MAX_CONTEXT_CHARS).coerceIn(0, 100)
        _state.update { it.copy(memoryPercent = pct, memoryFull = total >= MAX_CONTEXT_CHARS) }
    }

    private companion object {
        /**
         * Caps how much of the source text counts toward memory.
         */
        const val DOC_CAP = 6000
        /**
         * The text budget that memoryPercent and memoryFull are measured against.
         */
        const val MAX_CONTEXT_CHARS = 11000
        val SUGGESTIONS = listOf(
            "Give me the gist", "What are the key points?",
            "Explain it simply", "Anything important I should know?",
        )

        fun now(): Long = System.currentTimeMillis()
    }

}
