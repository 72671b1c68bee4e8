/*
 * Robolectric UI tests that write history entries straight into HistoryStore, mark onboarding
 * done, launch MainActivity, and then drive Home and the Library by visible text. Entries are
 * written before launch so the first history read already contains them. The helpers wait up to 15
 * s for text to appear or disappear, and they act on the first matching node. Teardown closes the
 * activity and stops Koin so that the next test's launch can start Koin afresh.
 */
package com.welrato.dev.works.ai.media.artha.sense

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryEntry
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryStore
import com.welrato.dev.works.ai.media.artha.sense.data.local.AppPreferences
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home's recents and the Library, over history entries, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class HomeLibraryTest {
    /**
     * An empty rule, because the activity is launched by hand through ActivityScenario after the
     * entries are seeded.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun tearDown() {
        scenario.close()
        // The app starts Koin on every launch, and starting it while a context is still running
        // fails, so each test must stop it.
        stopKoin()
    }

    private fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(15_000) { shown(m) }
    private fun gone(t: String) = rule.waitUntil(15_000) { !shown(hasText(t)) }
    private fun click(t: String) {
        waitFor(hasText(t))
        // A label can match more than one node, so the first one is taken.
        rule.onAllNodes(hasText(t))[0].performClick()
        rule.waitForIdle()
    }
    private fun longPress(t: String) {
        waitFor(hasText(t))
        rule.onAllNodes(hasText(t))[0].performTouchInput { longClick() }
        rule.waitForIdle()
    }
    /**
     * The top edge in root coordinates, used to compare the vertical order of headers and cards.
     */
    private fun top(t: String) = rule.onAllNodes(hasText(t))[0].fetchSemanticsNode().boundsInRoot.top

    /**
     * The timestamp is now minus daysAgo whole days of 86,400,000 ms, so daysAgo = 10 is
     * 864,000,000 ms back. The source and title fields are fixed apart from title.
     */
    private fun entry(
        id: Long, title: String, text: String, daysAgo: Int = 0, summary: String = "", kind: String = "Text",
        translatedLang: String = "",
    ) = HistoryStore.add(ctx, HistoryEntry(id, kind, "paste", title, text,
        System.currentTimeMillis() - daysAgo * 86_400_000L, summary, translatedLang))

    private fun launch() {
        // setOnboardingComplete suspends, so it is run to completion before launch, letting the
        // first screen show recents as the tests expect.
        runBlocking { AppPreferences(ctx).setOnboardingComplete(true) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun back() {
        // Back is sent through the activity's dispatcher on its own thread, in the same way as the
        // system back press.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test
    fun homeListsRecentsOpensTheTappedOneAndLongPressDeletes() {
        entry(1, "Owl notes", "Owls hunt at night.")
        entry(2, "Bee notes", "Bees make honey in summer.")
        launch()
        waitFor(hasText("Owl notes"))
        click("Bee notes")
        waitFor(hasText("Bees make honey in summer.", substring = true))
        // Opening one entry must show only its own text, not another entry's.
        assertFalse(shown(hasText("Owls hunt at night.", substring = true)))
        back()
        longPress("Owl notes")
        gone("Owl notes")
        assertTrue(shown(hasText("Bee notes")))
        // The long press has to delete from the store as well as from the screen.
        assertEquals(listOf(2L), HistoryStore.all(ctx).map { it.id })
    }

    @Test
    fun libraryBucketsFiltersOpensAndDeletes() {
        entry(1, "Fresh notes", "Fresh text about tides.", summary = "- Tides.")
        entry(2, "Old notes", "Old text about caves.", daysAgo = 10)
        entry(3, "Week notes", "Text from a few days back.", daysAgo = 3)
        launch()
        click("Library")
        waitFor(hasText("Old notes"))
        // Sorting the tops leaves the list unchanged only if the items run down the screen in
        // exactly this order: 0 days under Today, 3 days under This week, and 10 days under
        // Earlier.
        val order = listOf("Today", "Fresh notes", "This week", "Week notes", "Earlier", "Old notes").map(::top)
        assertEquals(order.sorted(), order)

        // This "Summary" is the filter chip, and only Fresh notes has a summary, so Old notes must
        // disappear.
        click("Summary")
        gone("Old notes")
        assertTrue(shown(hasText("Fresh notes")))
        // The filter is reset first, because Old notes has no summary and stays hidden under the
        // Summary chip.
        click("All")

        click("Old notes")
        waitFor(hasText("Old text about caves.", substring = true))
        back()
        longPress("Old notes")
        gone("Old notes")
        // After deleting entry 2, the store keeps 1 and 3 in that order.
        assertEquals(listOf(1L, 3L), HistoryStore.all(ctx).map { it.id })
    }

    @Test
    fun libraryTypeAndTranslatedFiltersKeepTheirEntries() {
        entry(1, "Scan one", "A scanned page.", kind = "Pdf")
        entry(2, "Letter", "A word document.", kind = "Doc")
        entry(3, "Talk", "A recorded talk.", kind = "Audio", translatedLang = "es")
        launch()
        click("Library")
        // The PDF chip must hide the Audio entry while keeping both the Pdf and the Doc entry.
        click("PDF")
        gone("Talk")
        assertTrue(shown(hasText("Scan one")) && shown(hasText("Letter")))
        // Only Talk has a translation language, so the two document entries must vanish.
        click("Translated")
        waitFor(hasText("Talk"))
        assertFalse(shown(hasText("Scan one")) || shown(hasText("Letter")))
    }
}
