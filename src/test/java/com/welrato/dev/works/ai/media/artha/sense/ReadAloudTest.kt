/*
 * Checks read aloud end to end. A Robolectric AudioTrack listener collects every float sample
 * written. start seeds an installed language model and one history entry, and summarize drives the
 * UI to a generated summary. The tests then compare the written samples and the TTS engine's cache
 * files. The hold flag blocks the listener, so a test can tap chunk controls while a write is
 * stalled; tearDown clears hold before closing the activity.
 */
package com.welrato.dev.works.ai.media.artha.sense

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiModelCatalog
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiModelStore
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryEntry
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryStore
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsEngine
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsModelCatalog
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsModelStore
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Vector
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Read aloud through the Summary screen's listen control and the Settings voice row: the
 * stand-in TTS speaking with espeak-ng, Robolectric's AudioTrack shadow reporting what is written.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ReadAloudTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val voice = TtsModelCatalog.default

    /** Every sample written to an AudioTrack; writes wait while [hold] is set. */
    private val written = Vector<Float>()
    @Volatile private var hold = false

    @Before
    fun listen() = ShadowAudioTrack.addAudioDataListener { _, data, _ ->
        val floats = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asFloatBuffer()
        repeat(floats.remaining()) { written += floats.get(it) }
        // Spins while hold is set, which keeps the writing thread inside its AudioTrack write.
        while (hold) Thread.sleep(5)
    }

    @After
    fun tearDown() {
        hold = false
        scenario?.close()
        stopKoin()
    }

    private fun shown(t: String) = rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
    private fun icon(d: String) = rule.onAllNodes(hasContentDescription(d)).fetchSemanticsNodes().isNotEmpty()

    private fun click(t: String) {
        rule.waitUntil(15_000) { shown(t) }
        rule.onNodeWithText(t).performClick()
        rule.waitForIdle()
    }

    private fun tap(d: String) {
        rule.waitUntil(15_000) { icon(d) }
        rule.onNodeWithContentDescription(d).performClick()
        rule.waitForIdle()
    }

    private fun installVoice() = listOf("model.onnx", "voices.bin", "tokens.txt").forEach {
        // Writes each of the three voice files with one character, enough for the voice's
        // directory to hold them.
        File(TtsModelStore.modelDir(ctx, voice).apply { mkdirs() }, it).writeText("x")
    }

    /** Launches past onboarding with a source in the history and a language model installed. */
    private fun start() {
        // Writes the default language model's file so summaries can be generated.
        AiModelStore.file(ctx, AiModelCatalog.default).writeText("weights")
        val text = "The harbor opened in 1850. Fishing boats filled the docks every morning. " +
            "A storm destroyed the lighthouse in 1902. The town rebuilt it with stone."
        HistoryStore.add(ctx, HistoryEntry(7L, "Text", "paste", "Harbor notes", text, System.currentTimeMillis()))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(30_000) { shown("Skip") || shown("Harbor notes") }
        if (shown("Skip")) click("Skip")
    }

    /** Opens the source's summary and returns its spoken segments once generated. */
    private fun summarize(): List<String> {
        click("Harbor notes")
        click("Summarize")
        click("Generate summary")
        // Waits for both the Listen icon and a saved non-blank summary before segmenting it.
        rule.waitUntil(15_000) { icon("Listen") && HistoryStore.all(ctx).first().summary.isNotBlank() }
        // Asks the engine to split the saved summary, so the test gets the same segments playback
        // uses.
        return engine().segmentsFor(HistoryStore.all(ctx).first().summary)
    }

    private fun engine() = GlobalContext.get().get<TtsEngine>()

    /** Runs of equal samples as (value, count). */
    private fun runs() = written.toList().fold(mutableListOf<Pair<Float, Int>>()) { acc, v ->
        if (acc.lastOrNull()?.first == v) acc[acc.size - 1] = v to acc.last().second + 1 else acc += v to 1
        acc
    }

    private fun playUntil(samples: Int) {
        // Requires the exact sample count with Listen shown again, and the last chunk label still
        // displayed.
        rule.waitUntil(15_000) { icon("Listen") && written.size == samples }
        assertTrue(shown("Chunk 3 of 3"))
    }

    @Test
    fun listeningWritesChunksJumpsAndReplaysTheCache() {
        installVoice()
        start()
        val segments = summarize()
        assertEquals(3, segments.size)
        tap("Listen")
        // The first test expects cache files under the value 1; the other test expects 6 after
        // Michael is chosen.
        val cache = segments.map { engine().cacheFileFor(it, 1, voice) }
        rule.waitUntil(30_000) { icon("Listen") && cache.all { it.exists() } }
        assertTrue(written.size > 10_000)

        // Cached segments are replayed as they are: mark each with its number (the first in two slices).
        cache.forEachIndexed { i, f ->
            val floats = ByteBuffer.allocate((if (i == 0) 5000 else 100) * 4).order(ByteOrder.LITTLE_ENDIAN)
            while (floats.hasRemaining()) floats.putFloat(i + 1f)
            f.writeBytes(floats.array())
        }
        written.clear()
        // With hold set, the first cached write blocks inside the listener.
        hold = true
        tap("Listen")
        rule.waitUntil(15_000) { written.isNotEmpty() }
        // Next chunk is tapped while that first write is stalled. Only its first 4096 samples of
        // segment 1 arrive, then segments 2 and 3 follow, for 4096 + 100 + 100 = 4296.
        tap("Next chunk")
        hold = false
        playUntil(4296)
        assertEquals(listOf(1f to 4096, 2f to 100, 3f to 100), runs())

        written.clear()
        tap("Previous chunk")
        // Previous chunk after the end goes back to segment 2, so segments 2 and 3 replay for 200
        // samples.
        playUntil(200)
        assertEquals(listOf(2f to 100, 3f to 100), runs())
    }

    @Test
    fun voicePickedInSettingsIsUsedOnceAVoiceModelIsInstalled() {
        start()
        click("Settings")
        click("Read-aloud voice")
        click("Michael · Male")
        click("Home")
        val segments = summarize()
        tap("Listen")
        // With no voice installed, Listen shows this message and writes no audio.
        rule.waitUntil(15_000) { shown("Download a voice in Settings → Offline models first.") }
        assertTrue(written.isEmpty())

        installVoice()
        tap("Listen")
        // waitForIdle inside the condition lets Compose advance while the cache files under 6 are
        // awaited.
        rule.waitUntil(30_000) { rule.waitForIdle(); segments.all { engine().cacheFileFor(it, 6, voice).exists() } }
        // No cache file under the default value 1 may appear once Michael is chosen.
        assertTrue(segments.none { engine().cacheFileFor(it, 1, voice).exists() })
        assertTrue(written.isNotEmpty())
    }
}
