/*
 * Drives MainActivity under Robolectric with native graphics to check Settings. The theme choice
 * is read back by sampling the brightness of the drawn screen. The summary and translation
 * language choices are read back on the Summary and Translate screens, and the About page's
 * licence list is checked entry by entry. Every test starts through launch(), which sets scenario,
 * so the screen helpers need it to run first. tearDown closes the activity, puts the stored theme
 * back to SYSTEM and stops Koin, so the next test starts from the default theme.
 */
package com.welrato.dev.works.ai.media.artha.sense

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryEntry
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryStore
import com.welrato.dev.works.ai.media.artha.sense.data.local.AppPreferences
import com.welrato.dev.works.ai.media.artha.sense.data.local.ThemeMode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Settings and About, reached from MainActivity's bottom bar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsAboutTest {
    /**
     * An empty rule: the tests launch and relaunch MainActivity themselves through
     * ActivityScenario, so the rule is used only to find nodes and wait on them.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Used before launch to skip onboarding, and after each test to restore the theme.
     */
    private val prefs = AppPreferences(ctx)
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun tearDown() {
        scenario.close()
        // The preferences DataStore lives as long as the process: leave the theme as it was.
        runBlocking { prefs.setThemeMode(ThemeMode.SYSTEM) }
        // Stops the global Koin context, which outlives the closed activity, so the next test's
        // launch starts without one.
        stopKoin()
    }

    /**
     * Counts matches instead of asserting, so it returns false rather than failing when nothing
     * matches.
     */
    private fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(15_000) { shown(m) }
    /**
     * Waits up to 15 s and taps the first of several matches when a text appears more than once.
     * It then waits for idle so the next lookup sees the new screen.
     */
    private fun click(m: SemanticsMatcher) {
        waitFor(m)
        rule.onAllNodes(m)[0].performClick()
        rule.waitForIdle()
    }

    /** Taps [t] in the open language sheet (the list that holds Telugu), not on the page behind. */
    private fun pick(t: String) = click(hasText(t) and hasAnyAncestor(hasAnyDescendant(hasText("Telugu"))))

    private fun launch() {
        // Onboarding is marked done first, so the activity opens straight on Home, whose "New
        // source" tile is what launch waits for.
        runBlocking { prefs.setOnboardingComplete(true) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasText("New source"))
    }

    /** What MainActivity draws, as a bitmap. */
    private fun screen(): Bitmap {
        // onActivity runs its block on the main thread and returns only after it, so b is assigned
        // before it is returned.
        lateinit var b: Bitmap
        scenario.onActivity {
            val v = it.window.decorView
            b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            // Drawing the view tree gives real pixel colors only because the class runs in NATIVE
            // graphics mode.
            v.draw(Canvas(b))
        }
        return b
    }

    /** Mean luminance (0..1) over a grid of the screen's pixels. */
    private fun brightness(): Float {
        val b = screen()
        // Samples 81 points at tenths 1 to 9 of the width and height, skipping the edges; on a
        // 1000 px wide screen, x runs 100, 200, … 900.
        val px = (1..9).flatMap { i -> (1..9).map { j -> b.getPixel(b.width * i / 10, b.height * j / 10) } }
        // Luminance is 0 for black and 1 for white; the tests read above 0.6 as a light theme and
        // below 0.2 as a dark one.
        return px.map { Color.luminance(it) }.average().toFloat()
    }

    /** Whether the chip showing [t] is drawn with the accent tint of a selected chip. */
    private fun tinted(t: String): Boolean {
        val r = rule.onAllNodes(hasText(t))[0].fetchSemanticsNode().boundsInWindow
        // Samples 4 px in from the chip's left edge, at its vertical center, where the chip's fill
        // shows.
        val p = screen().getPixel(r.left.toInt() + 4, r.center.y.toInt())
        // Red must exceed blue by more than 12: red 200 with blue 180 gives 20 and counts as
        // tinted, while a neutral grey gives 0 and does not.
        return Color.red(p) - Color.blue(p) > 12
    }

    @Test
    fun darkAppearanceIsDrawnAndSurvivesARestart() {
        launch()
        click(hasText("Settings"))
        waitFor(hasText("Appearance"))
        // Before any change, the default theme must draw light.
        assertTrue(brightness() > 0.6f)
        click(hasText("Appearance"))
        click(hasText("Dark"))
        // Polls, because the new theme is drawn after a later recomposition, not during the click.
        rule.waitUntil(15_000) { brightness() < 0.2f }

        // Closing and relaunching proves the Dark choice was stored, not only held by the open
        // activity.
        scenario.close()
        launch()
        rule.waitUntil(15_000) { brightness() < 0.2f }
    }

    @Test
    fun systemModeFollowsTheDeviceAndLightOverridesIt() {
        // Puts the device in night mode before launch, so the stored SYSTEM theme should draw
        // dark.
        RuntimeEnvironment.setQualifiers("+night")
        launch()
        rule.waitUntil(15_000) { brightness() < 0.2f }
        click(hasText("Settings"))
        click(hasText("Appearance"))
        click(hasText("Light"))
        rule.waitUntil(15_000) { brightness() > 0.6f }
    }

    @Test
    fun chosenLanguagesStartTheSummaryAndTranslateScreens() {
        val now = System.currentTimeMillis()
        // Saved before launch, so Home lists "Tide notes" to open.
        HistoryStore.add(ctx, HistoryEntry(5L, "Text", "paste", "Tide notes", "The tide rises twice a day.", now))
        launch()
        click(hasText("Settings"))
        click(hasText("Summary language"))
        // pick limits the tap to the open sheet, since "English" may also be shown on the page
        // behind it.
        pick("English")
        click(hasText("Translation language"))
        pick("English")

        click(hasText("Home"))
        click(hasText("Tide notes"))
        click(hasText("Summarize"))
        waitFor(hasText("Generate summary"))
        // On the Summary screen, the chosen English chip must be tinted and "Original language"
        // must not be.
        assertTrue(tinted("English"))
        assertFalse(tinted("Original language"))
        // Back returns to the source viewer, where the Translate action is.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click(hasText("Translate"))
        // Without the setting, Translate would start on Spanish.
        waitFor(hasText("TO") and hasText("English"))
    }

    @Test
    fun aboutListsEveryLicenceAndBackReturns() {
        launch()
        click(hasText("Settings"))
        click(hasText("About Artha"))
        // performScrollToNode fails when no entry matches, so scrolling to each name checks that
        // it is listed.
        val list = rule.onNode(hasScrollToNodeAction())
        listOf(
            "Jetpack Compose", "Koin", "sherpa-onnx", "Whisper (OpenAI)", "Kokoro TTS", "Gemma 4 (Google)",
            "Qwen2.5 / Qwen3", "SmolLM2", "ML Kit (Google)", "Translations by Google", "PdfBox-Android",
            "Jsoup", "Apache Commons Compress", "Coil", "Fraunces", "Inter",
        ).forEach { list.performScrollToNode(hasText(it)) }
        click(hasText("Back"))
        waitFor(hasText("Appearance"))
        // After Back, the licence list must be gone, not just scrolled out of view.
        assertFalse(shown(hasText("Jsoup")))
    }
}
