/*
 * Checks image import end to end. Each test renders a PNG in memory and hands it to the app
 * through ImportFlow's picker path. It then waits on MainActivity's UI and reads HistoryStore to
 * see whether recognized text became a saved source. A readable line ends on the Summarize screen
 * with one history entry. A blank image ends in the no-readable-text message with an empty
 * history.
 */
package com.welrato.dev.works.ai.media.artha.sense

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryStore
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Image import: the Import screen's image choice, OCR by the stand-in recognizer (tesseract). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageOcrTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val flow = ImportFlow(rule)

    @After
    fun tearDown() = stopKoin()

    /** A white PNG, with [line] drawn on it in black when given. */
    private fun png(line: String?): ByteArray {
        val bitmap = Bitmap.createBitmap(1000, 160, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 60f; isAntiAlias = true }
        // The baseline at y=100 with 60 px text keeps the glyphs inside the 160 px height,
        // starting 40 px from the left edge.
        if (line != null) canvas.drawText(line, 40f, 100f, paint)
        // PNG is lossless, so the platform ignores the quality value 100.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    @Test
    fun imageTextBecomesTheSource() {
        flow.pick("Image", "sign.png", png("Keep the garden gate closed"))
        // The 60 s limit, twice ImportFlow's default, leaves time for recognition to finish before
        // the source opens.
        flow.waitFor("Summarize", 60_000)
        val entry = HistoryStore.all(rule.activity).single()
        assertEquals("sign.png" to "Image", entry.title to entry.kind)
        // Only a substring is checked, and the message is the full recognized text, so a failure
        // shows what was read.
        assertTrue(entry.text, entry.text.contains("garden gate closed"))
        flow.waitFor("garden gate closed")
    }

    @Test
    fun imageWithoutTextEndsInNoReadableText() {
        flow.pick("Image", "blank.png", png(null))
        flow.waitFor("Couldn't find any readable text in this source.", 60_000)
        assertTrue(HistoryStore.all(rule.activity).isEmpty())
    }
}
