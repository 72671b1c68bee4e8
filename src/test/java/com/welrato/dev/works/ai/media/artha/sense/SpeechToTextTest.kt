/*
 * Tests audio import end to end. A raw PCM track is registered with Robolectric's MediaExtractor
 * shadow for a fixed content Uri and decoded by a MediaCodec shadow that copies input to output.
 * It is then picked through the Import screen's Audio choice, and the resulting transcript must be
 * saved to HistoryStore and shown. decoder runs before each test so that a raw-audio decoder
 * exists. track must run before the import or the AudioDecoder call so the extractor knows the
 * Uri. A third test calls AudioDecoder.streamWindows directly to check down-mixing, resampling to
 * 16 kHz and splitting into windows.
 */
package com.welrato.dev.works.ai.media.artha.sense

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrato.dev.works.ai.media.artha.sense.audio.AudioDecoder
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryStore
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.ModelCatalog
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.ModelDownloader
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * Audio import: the Import screen's audio choice, Robolectric's MediaExtractor and
 * MediaCodec shadows carrying raw PCM, the stand-in recognizer running pocketsphinx.
 */
@RunWith(RobolectricTestRunner::class)
class SpeechToTextTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Null until importAudio launches the activity; the third test never sets it, so tearDown
     * closes it only if it is set.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * One Uri is shared: the extractor's track is keyed on it, and the picker result hands it
     * back.
     */
    private val uri = Uri.parse("content://clips/talk")

    /**
     * The codec copies each input buffer to its output unchanged, so the decoded samples are
     * exactly the track's PCM; 8192 is the size of both buffers.
     */
    @Before
    fun decoder() = ShadowMediaCodec.addDecoder(
        MediaFormat.MIMETYPE_AUDIO_RAW,
        ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) },
    )

    @After
    fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    /** Gives the extractor a raw 16-bit PCM track for [uri]. */
    private fun track(pcm: ByteArray, rate: Int, channels: Int) {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels)
        // Duration in microseconds: bytes ÷ 2 per sample ÷ channels gives frames, then frames ×
        // 1,000,000 ÷ rate. For example, 32,000 bytes mono at 16000 Hz is 16,000 frames, or
        // 1,000,000 µs.
        format.setLong(MediaFormat.KEY_DURATION, pcm.size / 2L / channels * 1_000_000 / rate)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri, null), format, pcm)
    }

    /**
     * Substring matching, so a transcript or a long message is found inside a larger text.
     */
    private fun shown(t: String) = rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun click(t: String) {
        rule.waitUntil(15_000) { shown(t) }
        rule.onNodeWithText(t).performClick()
        rule.waitForIdle()
    }

    /** From Home through "New source" and the Import screen's Audio choice, picking [uri]. */
    private fun importAudio() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Either screen may show first, depending on the onboarding flag stored at this point, so
        // both are accepted.
        rule.waitUntil(15_000) { shown("Skip") || shown("New source") }
        if (shown("Skip")) click("Skip")
        click("New source")
        click("Audio")
        // The shadow activity hands back the Uri as the result of the GET_CONTENT request that the
        // Audio choice started, so no picker UI is needed.
        scenario!!.onActivity {
            val activity = shadowOf(it)
            val request = activity.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test
    fun spokenClipBecomesTranscriptInViewerAndHistory() {
        val model = ModelCatalog.byId("tiny")!!
        // Writes each file listed for the "tiny" model into its model directory, so the model
        // counts as present.
        model.files.forEach { File(ModelDownloader.modelDir(ctx, model), it.name).writeText("weights") }
        val wav = File.createTempFile("clip", ".wav")
        // The spoken clip is produced by espeak-ng, which must be installed on the machine running
        // the test.
        ProcessBuilder("espeak-ng", "-w", wav.path, "This is a test of the speech recognition.")
            .start().waitFor()
        // Keeps the bytes from offset 44 onward and declares them 22050 Hz mono.
        track(wav.readBytes().copyOfRange(44, wav.length().toInt()), 22050, 1)
        importAudio()
        // waitForIdle inside the poll lets main-thread work run between checks; the first history
        // entry marks the transcription as finished.
        rule.waitUntil(60_000) { rule.waitForIdle(); HistoryStore.all(ctx).isNotEmpty() }
        val transcript = HistoryStore.all(ctx).first().text
        // The transcript is the failure message, so a wrong recognition shows what was heard.
        assertTrue(transcript, transcript.contains("test"))
        rule.waitUntil(15_000) { shown(transcript) }
    }

    @Test
    fun withoutSpeechModelProcessingSaysModelNeeded() {
        // One second of silence: 32,000 bytes ÷ 2 gives 16,000 mono samples at 16000 Hz.
        track(ByteArray(32_000), 16000, 1)
        importAudio()
        rule.waitUntil(15_000) { shown("Model needed") }
        assertTrue(shown("Download a speech model to transcribe audio"))
        assertTrue(shown("No speech-to-text model is installed yet. Open Settings → Offline models to download one, then try again."))
        // A failed transcription must not leave a history entry.
        assertTrue(HistoryStore.all(ctx).isEmpty())
    }

    @Test
    fun clipLongerThanOneWindowGivesTwoWindowsAt16kHz() {
        // 31 s of a stereo 22050 Hz tone: down-mixed and resampled to 31 * 16000 samples.
        val frames = 31 * 22050
        // Four bytes per frame: two little-endian 16-bit samples, left then right.
        val pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        // Both channels get the same sample, so down-mixing must keep the tone unchanged.
        repeat(frames) { val s = (8000 * sin(it * 0.05)).toInt().toShort(); pcm.putShort(s).putShort(s) }
        track(pcm.array(), 22050, 2)
        val windows = mutableListOf<FloatArray>()
        val progress = mutableListOf<Int>()
        AudioDecoder.streamWindows(ctx, uri, onWindow = { windows += it }, onProgress = { progress += it })
        // 31 s at 16000 Hz is 496,000 samples: one full window of 30 × 16000 = 480,000 and a
        // remainder of 16,000.
        assertEquals(listOf(30 * 16000, 16000), windows.map { it.size })
        // Output sample 16 maps to source frame 16 × 22050 ÷ 16000 = 22.05. The expected value is
        // the tone there, scaled by 1/32768, within 1e-3.
        assertEquals(8000 / 32768f * sin(16.0 * 22050 / 16000 * 0.05).toFloat(), windows[0][16], 1e-3f)
        // Progress must end at exactly 100 and report at least one value in between.
        assertEquals(100, progress.last())
        assertTrue(progress.any { it in 1..99 })
    }
}
