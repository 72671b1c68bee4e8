/*
 * Drives Summary and Chat from a saved source, and the general chat from Home's "Ask AI".
 * openSource can write the default model file where AiModelStore looks, then adds history entry 7,
 * launches past onboarding and opens that entry in the viewer. Later steps poll HistoryStore and
 * ChatStore for what was saved. The language model here answers from the text it is sent. A
 * summary is bullets from the leading sentences. A chat reply is the document sentence sharing
 * most words with the question. So the tests can assert exact replies.
 */
package com.welrato.dev.works.ai.media.artha.sense

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiModelCatalog
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiModelStore
import com.welrato.dev.works.ai.media.artha.sense.data.chat.ChatStore
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryEntry
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * Summary and Chat from the source viewer, and the general chat from Home's "Ask AI":
 * a history entry opened from Home, the stand-in language model reading a model file put where
 * AiModelStore looks.
 */
@RunWith(RobolectricTestRunner::class)
class SummaryChatTest {
    /**
     * An empty rule: each test launches MainActivity itself and keeps the scenario for tearDown.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Four sentences: a summary keeps the first three as bullets, and the lighthouse question
     * shares most words with the third.
     */
    private val text = "The harbor opened in 1850. Fishing boats filled the docks every morning. " +
        "A storm destroyed the lighthouse in 1902. The town rebuilt it with stone."

    @After
    fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    private fun shown(t: String, sub: Boolean = false) =
        rule.onAllNodes(hasText(t, substring = sub)).fetchSemanticsNodes().isNotEmpty()

    /** Waits, letting the main looper run, until [cond] holds. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(30_000) { rule.waitForIdle(); cond() }

    /**
     * Waits up to 30 s, running main-thread work between checks, because replies stream in word by
     * word.
     */
    private fun waitFor(t: String, sub: Boolean = false) = until { shown(t, sub) }

    private fun click(t: String) {
        waitFor(t)
        rule.onNodeWithText(t).performClick()
        rule.waitForIdle()
    }

    /**
     * Finds icon buttons by their content description, since they have no text.
     */
    private fun tap(description: String) {
        until { rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(description).performClick()
        rule.waitForIdle()
    }

    /** Opens the source from Home's recents into the source viewer, past onboarding. */
    private fun openSource(body: String = text, model: Boolean = true) {
        // Non-empty text is enough: the engine's initialize only requires the model file to exist
        // and not be empty.
        if (model) AiModelStore.file(ctx, AiModelCatalog.default).writeText("weights")
        // Id 7 ties any chat started from this entry to sourceId 7.
        HistoryStore.add(ctx, HistoryEntry(7L, "Text", "paste", "Harbor notes", body, System.currentTimeMillis()))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        until { shown("Skip") || shown("New source") }
        if (shown("Skip")) click("Skip")
        // Recents sit below the import grid.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Harbor notes"))
        click("Harbor notes")
        waitFor("Summarize")
    }

    private fun send(question: String) {
        // Expects a single text field on the screen; onNode fails when there is none, or more than
        // one.
        rule.onNode(hasSetTextAction()).performTextInput(question)
        tap("Send")
    }

    @Test
    fun summaryStreamsSavesAndReopensFromHistory() {
        openSource()
        click("Summarize")
        click("Generate summary")
        // Substring matching, because the summary streams in and shows piece by piece.
        waitFor("- The harbor opened in 1850.", sub = true)
        // The summary is saved to history after it has streamed, so the test polls the store
        // rather than the screen.
        until { HistoryStore.all(ctx).first().summary.isNotBlank() }
        val saved = HistoryStore.all(ctx).first().summary
        assertEquals(
            "- The harbor opened in 1850.\n- Fishing boats filled the docks every morning.\n" +
                "- A storm destroyed the lighthouse in 1902.",
            saved,
        )
        // Reopened from Home, the stored summary shows at once, without generating.
        tap("Back")
        // The two Backs lead from the summary to the viewer and then to Home.
        tap("Back")
        click("Harbor notes")
        click("Summarize")
        waitFor(saved)
        assertTrue(!shown("Generate summary"))
    }

    @Test
    fun summaryWithoutModelPointsToOfflineModels() {
        openSource(model = false)
        click("Summarize")
        click("Generate summary")
        // The error only needs to mention "Offline models" somewhere in its text.
        waitFor("Offline models", sub = true)
        // With no model, no summary may be stored.
        assertTrue(HistoryStore.all(ctx).first().summary.isBlank())
    }

    @Test
    fun chatQuotesSourceSavesAndReopens() {
        openSource()
        click("Chat")
        send("When was the lighthouse destroyed?")
        // The reply is the document sentence that shares most words with the question.
        waitFor("A storm destroyed the lighthouse in 1902.")
        // Two messages are expected: the user's question and the reply.
        until { ChatStore.all(ctx).firstOrNull()?.messages?.size == 2 }
        assertEquals(7L, ChatStore.all(ctx).first().sourceId)
        // A new chat clears the reply from view; the saved chat is then reopened by its question's
        // text.
        tap("New chat")
        assertTrue(!shown("A storm destroyed the lighthouse in 1902."))
        tap("Saved chats")
        click("When was the lighthouse destroyed?")
        waitFor("A storm destroyed the lighthouse in 1902.")
    }

    @Test
    fun generalChatRepliesFromEachQuestionAndSavesWithoutSource() {
        // No source is opened: the chat starts from Home, so the model file is written here.
        AiModelStore.file(ctx, AiModelCatalog.default).writeText("weights")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        until { shown("Skip") || shown("Ask AI") }
        if (shown("Skip")) click("Skip")
        click("Ask AI")
        send("What should I cook tonight?")
        until { ChatStore.all(ctx).firstOrNull()?.messages?.size == 2 }
        send("Is it going to rain tomorrow in Lisbon?")
        until { ChatStore.all(ctx).first().messages.size == 4 }
        // Each reply must draw only on its own question. A reply that mentioned the other question
        // would show it had reused an earlier turn. Words are compared in lowercase.
        val (first, second) = ChatStore.all(ctx).first().messages.filter { !it.fromUser }.map { it.text }
        assertTrue(first, "cook" in first && "lisbon" !in first)
        assertTrue(second, "lisbon" in second && "cook" !in second)
        // A chat started from Home has no source.
        assertNull(ChatStore.all(ctx).first().sourceId)
    }

    @Test
    fun fullMemoryRefusesToSendUntilCompacted() {
        // 6000 characters of document fill the document share; a 5000-character question the rest.
        openSource(body = (text + " ").repeat(50).take(6000))
        click("Chat")
        // 14 characters × 360 = 5040, which fills what the 6000-character document leaves free.
        send("Tell me more. ".repeat(360))
        waitFor("Memory full")
        // The oversized turn still leaves two stored messages; the refused send that follows must
        // add none.
        until { ChatStore.all(ctx).firstOrNull()?.messages?.size == 2 }
        send("Hello there")
        rule.waitForIdle()
        assertEquals(2, ChatStore.all(ctx).first().messages.size)
        // With the model gone, compacting keeps the conversation and says why it failed.
        val model = AiModelStore.file(ctx, AiModelCatalog.default).apply { delete() }
        click("Compact")
        waitFor("No language model installed", sub = true)
        // The failed compaction must keep the earlier messages.
        assertTrue(shown("Tell me more.", sub = true))
        model.writeText("weights")
        click("Compact")
        waitFor("Earlier conversation (compacted)", sub = true)
        // After compaction, the Memory full notice must be gone.
        assertTrue(!shown("Memory full"))
        // Nothing new is typed: Send must store the refused "Hello there", so the input must have
        // kept it.
        tap("Send")
        until { ChatStore.all(ctx).first().messages.any { it.text == "Hello there" } }
    }
}
