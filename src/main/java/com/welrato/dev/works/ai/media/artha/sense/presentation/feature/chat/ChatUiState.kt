package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.chat

/**
 * What the Chat surface shows.
 */
data class ChatUiState(
    val source: ChatSource,
    val messages: List<ChatMessage>,
    val isThinking: Boolean = false,
    val suggestions: List<String> = emptyList(),
    val memoryPercent: Int = 0,
    val memoryFull: Boolean = false,
    val needsModel: Boolean = false,
)
