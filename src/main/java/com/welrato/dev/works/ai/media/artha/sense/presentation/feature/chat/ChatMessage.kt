/*
 * One chat message: its id, its text, and whether the user sent it.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.chat

data class ChatMessage(val id: Long, val text: String, val fromUser: Boolean)
