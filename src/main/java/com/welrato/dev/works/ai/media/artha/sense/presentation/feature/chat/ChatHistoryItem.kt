/*
 * Holds one chat history entry: an id plus title and subtitle text.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.chat

data class ChatHistoryItem(val id: Long, val title: String, val subtitle: String)
