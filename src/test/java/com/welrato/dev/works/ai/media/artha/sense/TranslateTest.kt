/*
 * Drives Translate as it is reached from pasted text. openTranslate walks Home, New source, Paste
 * text and the source viewer to the Translate screen, whose input shows a Clear control. Unlike
 * the other tests, the rule itself launches MainActivity before each test, so no scenario is kept.
 * The "apertium.datadir" system property can point translation at another directory of installed
 * pairs. tearDown clears that property and stops Koin.
 */
package com.welrato.dev.works.ai.media.artha.sense

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryStore
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Translate: from the source viewer, as the app joins it (pasted text → source viewer → Translate). */
@RunWith(RobolectricTestRunner::class)
class TranslateTest {
    /**
     * Launches MainActivity before each test and exposes it as rule.activity, which is used as the
     * Context for HistoryStore.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val english = "The weather is beautiful today. I like green apples."
    /**
     * Longer than the English text, which gives Auto more words to identify the language from.
     */
    private val spanish = "Hoy hace muy buen tiempo en la ciudad y me gustan mucho las manzanas verdes."

    @After
    fun tearDown() {
        // Clears the directory one test sets, so it does not carry into later tests.
        System.clearProperty("apertium.datadir")
        org.koin.core.context.stopKoin()
    }

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(30_000) { shown(text, substring) }

    /**
     * Takes the first scrollable container, since a screen may hold more than one.
     */
    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    private fun click(text: String) {
        waitFor(text)
        // Only clickable matches count, because the same text can also be a plain label, such as a
        // "Translate" title beside the button.
        rule.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
        rule.waitForIdle()
    }

    /** Onboarding → Home → New source → Paste text → source viewer → Translate. */
    private fun openTranslate(text: String) {
        rule.waitUntil(15_000) { shown("Skip") || shown("New source") }
        if (shown("Skip")) click("Skip")
        click("New source")
        scrollTo("Paste text")
        // Paste text sits below the visible part of the import grid, so it is scrolled into view
        // first.
        click("Paste text")
        rule.onNode(hasSetTextAction()).performTextInput(text)
        click("Continue")
        // The source viewer's Translate action; the screen's own Translate button is tapped later
        // by each test.
        click("Translate")
        // "Clear" belongs to the Translate screen's input, so its presence means the screen is
        // open.
        waitFor("Clear")
    }

    @Test
    fun englishToSpanishIsSavedAndShownAgain() {
        openTranslate(english)
        click("Translate")
        waitFor("manzanas verdes", substring = true)
        // single() also checks that the pasted text made exactly one history entry.
        val saved = HistoryStore.all(rule.activity).single()
        assertEquals("es", saved.translatedLang)
        assert(saved.translatedText.contains("manzanas verdes"))
        // Back returns to the source viewer so Translate can be opened again.
        rule.onNodeWithContentDescription("Back").performClick()
        click("Translate")
        // Shown at once: the input, with its Translate button, does not come back.
        waitFor(saved.translatedText)
        // No Clear control means the input section is not shown.
        assertEquals(0, rule.onAllNodes(hasText("Clear")).fetchSemanticsNodes().size)
    }

    /** Picking a target translates at once; Auto identifies Spanish (English would return the text unchanged). */
    private fun spanishToEnglish() {
        openTranslate(spanish)
        // Tapping the current target, Spanish, opens the list where English is picked.
        rule.onNodeWithText("Spanish").performClick()
        click("English")
    }

    @Test
    fun autoIdentifiesTheLanguage() {
        spanishToEnglish()
        waitFor("green apples", substring = true)
    }

    @Test
    fun swapExchangesLanguagesAndTexts() {
        openTranslate(english)
        click("Translate")
        waitFor("manzanas verdes", substring = true)
        // Swap exchanges both the languages and the texts, so no new translation is needed.
        rule.onNodeWithContentDescription("Swap languages").performClick()
        scrollTo("Show original")
        click("Show original")
        // From is now Spanish, To is Auto; the original is the Spanish text, the result the English.
        waitFor("ORIGINAL · SPANISH")
        waitFor("manzanas verdes", substring = true)
        waitFor(english)
        // After the swap, Auto is still shown, now on the To side.
        rule.onNodeWithText("Auto").assertExists()
    }

    @Test
    fun targetWithoutInstalledPairShowsTheError() {
        // A machine with only the eng-spa pair installed: spa-eng cannot be "downloaded".
        val dir = Files.createTempDirectory("apertium").toFile()
        File(dir, "modes").mkdirs()
        // Copies the eng-spa mode file from the system Apertium data, which must exist on the
        // machine running the test.
        File("/usr/share/apertium/modes/eng-spa.mode").copyTo(File(dir, "modes/eng-spa.mode"))
        // Set after the rule has launched the activity, but before the target is picked and the
        // translation runs.
        System.setProperty("apertium.datadir", dir.path)
        spanishToEnglish()
        waitFor("No Spanish → English translation model is installed.")
    }
}
