/*
 * Exercises the offline model manager in Settings against a local HTTPS MockWebServer. serve()
 * creates a certificate for the catalogs' host names, makes it trusted by default, and answers
 * each request from served by its last path segment. Responses can be throttled, split into Range
 * parts, cut short once, or held on a latch. Tests fill served, open the list with openModels and
 * tap rows by content description. They then check files under filesDir, the saved active model
 * ids, DownloadCenter state, and which services Robolectric saw start and stop. stop releases any
 * held request before shutting the server down.
 */
package com.welrato.dev.works.ai.media.artha.sense

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiPrefs
import com.welrato.dev.works.ai.media.artha.sense.data.download.DlPhase
import com.welrato.dev.works.ai.media.artha.sense.data.download.DownloadCenter
import com.welrato.dev.works.ai.media.artha.sense.data.download.DownloadService
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.WhisperPrefs
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.models.ModelManagerViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlin.random.Random
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Offline models from Settings, with the catalogs' hosts served by a local HTTPS server
 * on port 443 (src/test/resources/hosts maps them to 127.0.0.1). The tall screen keeps every row
 * of the list composed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class OfflineModelsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Bodies by file name; anything else is a 404. */
    private val served = ConcurrentHashMap<String, ByteArray>()
    /**
     * Bytes per throttle step, each followed by a 100 ms pause. At 16 384 a 300 000-byte file
     * takes 19 steps, about 1.9 s.
     */
    @Volatile private var chunk = 16_384L
    /** With [ranged], Range requests get their part (206); the next part of a file in [cutOnce] ends halfway. */
    @Volatile private var ranged = false
    private val cutOnce = ConcurrentHashMap.newKeySet<String>()
    /** Requests wait while this is set and not counted down. */
    @Volatile private var held: CountDownLatch? = null
    private val server = MockWebServer()

    @Before
    fun serve() {
        val cert = HeldCertificate.Builder()
            .addSubjectAlternativeName("huggingface.co").addSubjectAlternativeName("github.com").build()
        // false means clients connect directly, not through a proxy tunnel.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        // Connections opened through HttpsURLConnection after this point trust the test
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory(),
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // While held is set, every request blocks here until countDown; when it is null,
                // requests pass straight through.
                held?.await()
                // Lookup uses only the last path segment, so any path ending in a served name gets
                // that body.
                val name = request.requestUrl!!.pathSegments.last()
                val body = served[name] ?: return MockResponse().setResponseCode(404)
                // A Range header is honoured only when ranged is true. Otherwise the whole body
                // goes out as a throttled 200.
                val range = request.getHeader("Range")?.takeIf { ranged }?.removePrefix("bytes=")?.split('-')
                    ?: return MockResponse().setBody(Buffer().write(body)).throttleBody(chunk, 100, TimeUnit.MILLISECONDS)
                // An open range such as bytes=100- runs to the last byte; for a 20 000-byte body,
                // to is 19 999.
                val (from, to) = range[0].toInt() to (range[1].toIntOrNull() ?: (body.size - 1))
                // Only the first ranged request for a file in cutOnce with a span longer than one
                // byte is cut, at the midpoint. For bytes=0-999 the server sends bytes 0 to 499
                // while Content-Range still says 0-999.
                val end = if (to > from && cutOnce.remove(name)) (from + to) / 2 else to
                return MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-$to/${body.size}")
                    .setBody(Buffer().write(body, from, end - from + 1)).throttleBody(chunk, 100, TimeUnit.MILLISECONDS)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    @After
    fun stop() {
        // Releases any request still blocked in the dispatcher so shutdown is not left waiting on
        // it.
        held?.countDown()
        server.shutdown()
        stopKoin()
    }

    private fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher, ms: Long = 30_000) = rule.waitUntil(ms) { shown(m) }
    private fun tap(description: String) = rule.onNodeWithContentDescription(description).performClick()

    private fun openModels() {
        // The onboarding flag can outlive a test in this JVM, so Skip shows only on a first start.
        rule.waitUntil(15_000) { shown(hasText("Skip")) || shown(hasText("Settings") and hasClickAction()) }
        if (shown(hasText("Skip"))) rule.onNodeWithText("Skip").performClick()
        // Requiring a click action selects the navigation entry over any plain label with the same
        // text.
        waitFor(hasText("Settings") and hasClickAction())
        rule.onNode(hasText("Settings") and hasClickAction()).performClick()
        waitFor(hasText("Offline models") and hasClickAction())
        rule.onNode(hasText("Offline models") and hasClickAction()).performClick()
        // The language model's row title showing means the model list has composed.
        waitFor(hasText(LLM))
    }

    /**
     * Seeding Random with the size makes output repeatable: two calls with the same size give the
     * same bytes.
     */
    private fun bytes(n: Int) = Random(n).nextBytes(n)
    private fun serveWhisper() = listOf("encoder.int8.onnx", "decoder.int8.onnx", "tokens.txt")
        .forEach { served["tiny.en-$it"] = bytes(40_000) }

    /** A voice archive as the catalog's host serves it: the model's folder, its three files. */
    private fun voiceArchive(): ByteArray {
        val out = ByteArrayOutputStream()
        TarArchiveOutputStream(BZip2CompressorOutputStream(out)).use { tar ->
            for ((name, data) in VOICE_FILES.zip(listOf(bytes(150_000), bytes(900), "a 1".toByteArray()))) {
                // Each entry sits under the model's folder and declares its size before its data,
                // as tar requires. The sizes are 150 000 bytes, 900 bytes and the three-byte text
                // "a 1".
                tar.putArchiveEntry(TarArchiveEntry("kokoro-en-v0_19/$name").apply { size = data.size.toLong() })
                tar.write(data)
                tar.closeArchiveEntry()
            }
        }
        return out.toByteArray()
    }

    /**
     * Matches a node whose whole text is 1% to 99%, such as 7% or 42%, but never 0%, 05% or 100%.
     */
    private val midPercent = SemanticsMatcher("1-99%") { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("[1-9][0-9]?%").matches(it.text) }
    }

    /**
     * These read Robolectric's queues and consume the entry, so the next call returns the
     * following service or null.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className
    private fun stoppedService() = shadowOf(app).nextStoppedService?.component?.className

    @Test
    fun eachKindDownloadsWithProgressAndTheFirstBecomesActive() {
        serveWhisper()
        served[LLM_FILE] = bytes(300_000)
        served["kokoro-en-v0_19.tar.bz2"] = voiceArchive()
        openModels()
        listOf(WHISPER, LLM, VOICE).forEach { tap("Download $it") }
        // A percentage strictly between 0 and 100 shows that progress is reported while the
        // throttled transfers are still running.
        waitFor(midPercent, 10_000)

        // The foreground service runs while the downloads run.
        val started = shadowOf(app).peekNextStartedService()
        assertEquals(DownloadService::class.java.name, startedService())
        // Builds the service from the recorded intent and runs its start command so the foreground
        // notification can be checked.
        val service = Robolectric.buildService(DownloadService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertNull(stoppedService())

        listOf(WHISPER, LLM, VOICE).forEach { waitFor(hasContentDescription("Delete $it")) }
        // Each kind's first installed model becomes active, giving three Active labels.
        rule.onAllNodesWithText("Active").fetchSemanticsNodes().let { assertEquals(3, it.size) }
        assertFalse(shown(hasText("Set active")))
        assertEquals("smollm2-360m", AiPrefs(app).activeModelId)
        assertTrue(VOICE_FILES.all { File(app.filesDir, "tts/kokoro-en-v0_19/$it").length() > 0 })
        assertTrue(File(app.filesDir, "models/tiny.en/tiny.en-tokens.txt").exists())
        // The service is stopped only after all three downloads finish.
        assertEquals(DownloadService::class.java.name, stoppedService())
    }

    @Test
    fun setActiveMovesActiveAndDeleteRemovesTheFile() {
        // Files already in ai_models before the list opens are expected to show as installed
        // models.
        val dir = File(app.filesDir, "ai_models").apply { mkdirs() }
        File(dir, "qwen3_0_6b_mixed_int4.litertlm").writeBytes(bytes(10))
        val smol = File(dir, LLM_FILE).apply { writeBytes(bytes(10)) }
        openModels()
        // Qwen3 comes first in the catalog, so it is active and SmolLM2 offers "Set active".
        rule.onNodeWithText("Set active").performClick()
        rule.waitForIdle()
        assertEquals("smollm2-360m", AiPrefs(app).activeModelId)
        // After the switch, Qwen3 is the only row that offers Set active.
        assertEquals(1, rule.onAllNodesWithText("Set active").fetchSemanticsNodes().size)

        tap("Delete $LLM")
        waitFor(hasContentDescription("Download $LLM"))
        assertFalse(smol.exists())
        // Deleting the active model leaves no model active rather than promoting the remaining
        // one.
        assertNull(AiPrefs(app).activeModelId)
        assertFalse(shown(hasText("Set active")))
    }

    @Test
    fun deleteCancelsARunningDownloadAndADownloadAgainRunsOn() {
        served[LLM_FILE] = bytes(20_000)
        // Steps of 1 KiB every 100 ms stretch the 20 000-byte file to about 2 s, leaving time to
        // cancel midway.
        chunk = 1024
        openModels()
        tap("Download $LLM")
        waitFor(midPercent)
        val center = GlobalContext.get().get<DownloadCenter>()
        assertTrue(center.isActive("smollm2-360m"))

        // The row shows no control while downloading; the view model's delete is what cancels.
        ModelManagerViewModel(app, center).delete("smollm2-360m")
        waitFor(hasContentDescription("Download $LLM"))
        assertFalse(center.isActive("smollm2-360m"))
        assertEquals(DownloadService::class.java.name, stoppedService())

        // Downloaded again at once: the new download waits at the server until the cancelled one
        // has read its last byte, and that one's end leaves the new entry, row and service alone.
        held = CountDownLatch(1)
        tap("Download $LLM")
        val tmp = File(app.filesDir, "ai_models/$LLM_FILE.aitmp")
        // Waits for the partial .aitmp file to hold all 20 000 bytes. The 500 ms sleep then lets
        // any end-of-transfer handling run before the state is checked.
        rule.waitUntil(10_000) { tmp.length() == 20_000L }
        Thread.sleep(500)
        assertTrue(center.isActive("smollm2-360m"))
        assertEquals(DlPhase.Downloading, center.downloads.value["smollm2-360m"]?.phase)
        assertNull(stoppedService())
        // Releases the held request so the new download can finish.
        held!!.countDown()
        waitFor(hasContentDescription("Delete $LLM"))
    }

    @Test
    fun aParallelPartThatEndsEarlyIsFetchedAgain() {
        ranged = true
        // With 1 MiB steps, a 9 MiB (9 437 184-byte) body goes out in about nine steps, and each
        // file is fetched in Range parts.
        chunk = 1L shl 20
        val big = bytes(9 shl 20)
        serveWhisper()
        served["tiny.en-encoder.int8.onnx"] = big
        served[LLM_FILE] = big
        // One part of each file is cut once. Both cut markers must be consumed, and both installed
        // files must be byte-identical to big.
        cutOnce += listOf("tiny.en-encoder.int8.onnx", LLM_FILE)
        openModels()
        listOf(WHISPER, LLM).forEach { tap("Download $it") }
        listOf(WHISPER, LLM).forEach { waitFor(hasContentDescription("Delete $it"), 60_000) }
        assertTrue(cutOnce.isEmpty())
        assertArrayEquals(big, File(app.filesDir, "models/tiny.en/tiny.en-encoder.int8.onnx").readBytes())
        assertArrayEquals(big, File(app.filesDir, "ai_models/$LLM_FILE").readBytes())
    }

    @Test
    fun aFailedDownloadShowsRetryAndRetrySucceeds() {
        openModels()
        tap("Download $WHISPER")
        // The downloader tries five times (about 30 s) before it reports the failure.
        waitFor(hasContentDescription("Retry download of $WHISPER"), 60_000)
        // Nothing is served, so every request gets 404 and the row shows that status.
        assertTrue(shown(hasText("HTTP 404")))

        serveWhisper()
        tap("Retry download of $WHISPER")
        waitFor(hasContentDescription("Delete $WHISPER"))
        // A successful retry also makes this Whisper model the active one.
        assertEquals("tiny.en", WhisperPrefs(app).activeModelId)
    }

    @Test
    fun aFailedLanguageModelDownloadEndsAndRetryInstallsIt() {
        openModels()
        tap("Download $LLM")
        waitFor(hasContentDescription("Retry download of $LLM"), 60_000)
        // Past the progress ticker's 300 ms, the row still shows the failure and the service stopped.
        Thread.sleep(1_000)
        rule.waitForIdle()
        assertTrue(shown(hasContentDescription("Retry download of $LLM")))
        assertEquals(DownloadService::class.java.name, stoppedService())

        served[LLM_FILE] = bytes(300_000)
        tap("Retry download of $LLM")
        waitFor(hasContentDescription("Delete $LLM"))
        assertEquals("smollm2-360m", AiPrefs(app).activeModelId)
    }

    /**
     * Row labels as shown in the UI, and the file names the server matches by last path segment.
     */
    private companion object {
        const val WHISPER = "Tiny (English only)"
        const val LLM = "SmolLM2 360M"
        const val LLM_FILE = "SmolLM2_360M_instruct.litertlm"
        const val VOICE = "Kokoro — natural voices (English)"
        val VOICE_FILES = listOf("model.onnx", "voices.bin", "tokens.txt")
    }
}
