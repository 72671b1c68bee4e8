/*
 * One chat message: its text and whether the user sent it.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.chat

data class StoredMessage(val fromUser: Boolean, val text: String)
