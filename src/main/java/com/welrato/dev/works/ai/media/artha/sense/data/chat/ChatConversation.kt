/*
 * Immutable chat record: messages, an optional linked source, and creation and last-update
 * timestamps.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.chat

data class ChatConversation(
    val id: Long,
    val title: String,
    val sourceId: Long?,
    val sourceTitle: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val messages: List<StoredMessage>,
)
