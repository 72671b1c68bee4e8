/*
 * Callable that calls fromCurrentSource on the chat session and, only after that returns, pushes
 * the Chat route.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.navigation.NavHostController
import com.welrato.dev.works.ai.media.artha.sense.data.chat.ChatSession

class StartChatAction(
  private val chatSession: ChatSession,
  private val nav: NavHostController
) : () -> Unit {
  override fun invoke() {
    chatSession.fromCurrentSource()
    nav.navigate(Screen.Chat.route)
  }
}
