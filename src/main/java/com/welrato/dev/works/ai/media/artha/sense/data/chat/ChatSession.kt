/*
 * Holds one mutable choice of how chat should open, starting as FromCurrentSource, and changed
 * only through the three methods below.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.chat

/**
 * Per-flow intent for opening chat.
 */
class ChatSession {
    sealed interface Intent {
        data object FromCurrentSource : Intent
        data object General : Intent
        data class Existing(val conversationId: Long) : Intent
    }

    /**
     * The private setter routes every change through those named methods.
     */
    var intent: Intent = Intent.FromCurrentSource
        private set

    fun fromCurrentSource() { intent = Intent.FromCurrentSource }
    fun general() { intent = Intent.General }
    fun existing(id: Long) { intent = Intent.Existing(id) }
}
