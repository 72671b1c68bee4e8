/*
 * Checks MainActivity's navigation as a whole: first-run onboarding into Home, the three
 * bottom-bar destinations, and the source viewer's Summarize, Translate and Chat actions. Each of
 * those actions must open its own screen and come back on Back. launch can write the onboarding
 * flag before starting the activity. With null, it leaves the flag as an earlier launch in the
 * same test stored it. The first test relies on that to show onboarding does not return. tearDown
 * closes the activity and stops Koin for the next test.
 */
package com.welrato.dev.works.ai.media.artha.sense

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryEntry
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryStore
import com.welrato.dev.works.ai.media.artha.sense.data.local.AppPreferences
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app shell: boot, onboarding, the bottom bar and the source viewer's routes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ShellTest {
    /**
     * An empty rule: the tests start MainActivity themselves, so a test can close it and launch it
     * again.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun tearDown() {
        scenario.close()
        stopKoin()
    }

    private fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(15_000) { shown(m) }
    private fun click(m: SemanticsMatcher) {
        waitFor(m)
        rule.onAllNodes(m)[0].performClick()
        rule.waitForIdle()
    }

    /** Starts MainActivity with the onboarding flag as stored by an earlier run (or not). */
    private fun launch(onboarded: Boolean? = null) {
        // With null, no flag is written, so a relaunch sees whatever the earlier launch saved.
        onboarded?.let { runBlocking { AppPreferences(ctx).setOnboardingComplete(it) } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun back() {
        // Goes through the dispatcher, as a system Back does, so the app's own back handlers run.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test
    fun firstRunOnboardsThenHomeAndTheBottomBarMoves() {
        launch(onboarded = false)
        // Two Next taps and then Get started walk through the onboarding pages.
        click(hasText("Next"))
        click(hasText("Next"))
        click(hasText("Get started"))
        waitFor(hasText("New source"))
        // Onboarding left the back stack: Back from Home leaves the app instead of showing it.
        var finishing = false
        // isFinishing is read in the same main-thread block, right after Back, before the activity
        // can be torn down.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        assertTrue(finishing)
        scenario.close()

        // No flag is written here, so reaching Home without "Skip" proves Get started stored it.
        launch()
        waitFor(hasText("New source"))
        assertFalse(shown(hasText("Skip")))
        click(hasText("Library"))
        waitFor(hasText("Translated"))
        click(hasText("Settings"))
        waitFor(hasText("Appearance"))
        click(hasText("Home"))
        waitFor(hasText("New source"))
    }

    @Test
    fun sourceViewerActionsOpenTheirOwnScreens() {
        val now = System.currentTimeMillis()
        // Added before launch, so Home lists "Field notes" to open.
        HistoryStore.add(ctx, HistoryEntry(3L, "Text", "paste", "Field notes", "Owls hunt at night.", now))
        launch(onboarded = true)
        click(hasText("Field notes"))
        click(hasText("Summarize"))
        waitFor(hasText("Generate summary"))
        back()
        click(hasText("Translate"))
        // Each screen is identified by a control that only that screen has.
        waitFor(hasContentDescription("Swap languages"))
        back()
        click(hasText("Chat"))
        waitFor(hasContentDescription("New chat"))
    }
}
