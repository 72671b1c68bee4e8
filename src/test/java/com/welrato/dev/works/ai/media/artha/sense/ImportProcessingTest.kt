package com.welrato.dev.works.ai.media.artha.sense

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryStore
import com.welrato.dev.works.ai.media.artha.sense.data.session.SourceSession
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Names the files a test "picks" (content://picked/<name>): <name> is the display name. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Drives MainActivity like a user: past the first-run onboarding, Home's "New source" opens Import. */
class ImportFlow(private val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    /**
     * Matches substrings in the unmerged tree, so text inside a merged button or a longer label
     * still counts. It is safe to poll because it returns false rather than throwing when nothing
     * matches.
     */
    fun shown(t: String) =
        rule.onAllNodesWithText(t, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls shown until it is true; if ms runs out first, waitUntil throws a timeout.
     */
    fun waitFor(t: String, ms: Long = 30_000) = rule.waitUntil(ms) { shown(t) }

    fun click(t: String) {
        waitFor(t)
        // The wait above matches substrings, but this lookup matches whole text, so t must be a
        // node's full label or onFirst fails.
        rule.onAllNodesWithText(t).onFirst().performClick()
        rule.waitForIdle()
    }

    fun back() {
        // There is no wait here, so a Back icon must already be shown.
        rule.onAllNodes(hasContentDescription("Back")).onFirst().performClick()
        rule.waitForIdle()
    }

    /** Opens Import and chooses [choice] there. */
    fun choose(choice: String) {
        // On a first run the onboarding shows Skip, otherwise Home appears directly; whichever
        // shows first decides the path.
        rule.waitUntil(15_000) { shown("Skip") || shown("New source") }
        if (shown("Skip")) click("Skip")
        click("New source")
        waitFor("PDF, Word")
        // Scrolls the choice list until choice is composed. onNode fails unless exactly one
        // scrollable node exists.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(choice))
        click(choice)
    }

    /** Picks the file [name] holding [bytes] through the Import screen's [choice]. */
    fun pick(choice: String, name: String, bytes: ByteArray) {
        val uri = Uri.parse("content://picked/$name")
        // Registers the provider under the authority picked so the app's display-name query
        // resolves. The file's bytes come from the shadow resolver's supplier below, not from the
        // provider.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        choose(choice)
        val activity = shadowOf(rule.activity)
        // choose's click has just started the picker for a result. Answering that request with
        // RESULT_OK and the URI delivers the file the way a user's choice would.
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Types [text] into the open dialog and presses [button]. */
    fun type(text: String, button: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        click(button)
    }
}

/** Import and the source viewer, driven from MainActivity like a user. */
@RunWith(RobolectricTestRunner::class)
class ImportProcessingTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val flow = ImportFlow(rule)

    @After
    fun tearDown() = stopKoin()

    private fun shown(t: String) = flow.shown(t)
    private fun waitFor(t: String) = flow.waitFor(t)
    private fun click(t: String) = flow.click(t)
    private fun back() = flow.back()
    private fun pick(choice: String, name: String, bytes: ByteArray) = flow.pick(choice, name, bytes)
    private fun type(text: String, button: String) = flow.type(text, button)

    /** Submits [text] in the Import screen's text or link dialog. */
    private fun submit(choice: String, text: String, button: String) {
        // Opens the dialog for choice; type then fills it, and a test may call type again while
        // the same dialog stays open.
        flow.choose(choice)
        type(text, button)
    }

    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        // Each pair is (entry path, text), written in the given order as UTF-8. use closes the zip
        // so its directory is complete before the bytes are read.
        ZipOutputStream(out).use { z -> entries.forEach { (n, x) -> z.putNextEntry(ZipEntry(n)); z.write(x.toByteArray()) } }
        return out.toByteArray()
    }

    private fun pdf(line: String): ByteArray = PDDocument().use { doc ->
        val page = PDPage().also(doc::addPage)
        PDPageContentStream(doc, page).use {
            // One line of Helvetica 14 pt, placed 72 pt from the left and 700 pt up on a default
            // page.
            it.beginText(); it.setFont(PDType1Font.HELVETICA, 14f); it.newLineAtOffset(72f, 700f)
            it.showText(line); it.endText()
        }
        ByteArrayOutputStream().also(doc::save).toByteArray()
    }

    @Test
    fun documentsGiveTheirTextInViewerAndHistory() {
        // Each Triple is file name, file bytes and the exact history text. For the spreadsheet,
        // shared-string indices 0 and 1 give Item and Cost, A2 is inline and C2 is a raw value.
        // The expected rows are "Item\tCost\t" and "Tea\t\t3", where the blank B2 leaves a doubled
        // tab. The slide entries are zipped as slide2 before slide1, yet the expected text lists
        // them in slide-number order.
        val docs = listOf(
            Triple("report.pdf", pdf("Quarterly revenue grew strongly"), "Quarterly revenue grew strongly"),
            Triple(
                "letter.docx",
                zip("word/document.xml" to "<w:document xmlns:w=\"urn:w\"><w:body><w:p><w:r><w:t>Dear reader,</w:t></w:r></w:p>" +
                    "<w:p><w:r><w:t>thanks for </w:t></w:r><w:r><w:t>reading.</w:t></w:r></w:p></w:body></w:document>"),
                "Dear reader,\nthanks for reading.",
            ),
            Triple(
                "budget.xlsx",
                zip(
                    "xl/workbook.xml" to "<workbook><sheets><sheet name=\"Budget\"/></sheets></workbook>",
                    "xl/sharedStrings.xml" to "<sst><si><t>Item</t></si><si><t>Cost</t></si></sst>",
                    "xl/worksheets/sheet1.xml" to "<worksheet><sheetData><row><c r=\"A1\" t=\"s\"><v>0</v></c>" +
                        "<c r=\"B1\" t=\"s\"><v>1</v></c></row><row><c r=\"A2\" t=\"inlineStr\"><is><t>Tea</t></is></c>" +
                        "<c r=\"C2\"><v>3</v></c></row></sheetData></worksheet>",
                ),
                "Budget\nItem\tCost\t\nTea\t\t3\n",
            ),
            Triple(
                "deck.pptx",
                zip(
                    "ppt/slides/slide2.xml" to "<p:sld xmlns:p=\"urn:p\" xmlns:a=\"urn:a\"><a:p><a:r><a:t>Second point</a:t></a:r></a:p></p:sld>",
                    "ppt/slides/slide1.xml" to "<p:sld xmlns:p=\"urn:p\" xmlns:a=\"urn:a\"><a:p><a:r><a:t>Opening</a:t></a:r></a:p></p:sld>",
                ),
                "— Slide 1 —\nOpening\n\n— Slide 2 —\nSecond point\n\n",
            ),
        )
        // back leaves the viewer after each document, and the next pick starts again from choose's
        // wait for Skip or New source.
        for ((name, bytes, text) in docs) {
            pick("Document", name, bytes)
            waitFor("Summarize")
            // Waits for the last non-blank line of the expected text. For the spreadsheet that is
            // "Tea\t\t3", and for the slides it is "Second point".
            waitFor(text.trim().lines().last())
            // History may already hold earlier documents, so the entry is found by title and its
            // text is compared in full, trailing newlines included.
            assertEquals(text, HistoryStore.all(rule.activity).first { it.title == name }.text)
            back()
        }
    }

    @Test
    fun legacyDocEndsInProcessingError() {
        pick("Document", "old.doc", byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte()))
        waitFor("Couldn't finish")
        waitFor("legacy")
        // A failed import must leave nothing in history.
        assertEquals(emptyList<Any>(), HistoryStore.all(rule.activity))
    }

    @Test
    fun pastedTextBecomesTheSourceAndBlankTextDoesNothing() {
        // Whitespace-only text must set no session. The dialog stays open, which lets the next
        // type reuse it.
        submit("Paste text", "   ", "Continue")
        assertNull(GlobalContext.get().get<SourceSession>().value)
        type("Rivers carry water.\n\nSeas keep it.", "Continue")
        // Source viewer: title, type, word count and one block per paragraph.
        waitFor("Seas keep it.")
        // The six words are Rivers, carry, water, Seas, keep and it; the blank line splits them
        // into two paragraphs.
        listOf("Pasted text", "Text", "6 words", "Rivers carry water.").forEach { assertTrue(it, shown(it)) }
        // Exactly one node holds the second paragraph, so it is its own block and is not shown
        // twice.
        assertEquals(1, rule.onAllNodes(hasText("Seas keep it.", substring = true)).fetchSemanticsNodes().size)
        // Summarize, Translate and Chat open their screens.
        click("Summarize")
        waitFor("Generate summary")
        back()
        click("Translate")
        // The Translate and Chat screens are recognized by icon descriptions rather than text.
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Swap languages")).fetchSemanticsNodes().isNotEmpty() }
        back()
        click("Chat")
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Saved chats")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun articleAndDirectFileLinksBecomeSources() {
        // MockWebServer answers enqueued responses in order, so the article link gets the HTML and
        // the second link gets the plain text.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(
                "<html><head><title>Tides</title></head><body><nav>Menu</nav><article>" +
                    "<h1>Tides explained</h1><p>The moon pulls the oceans toward it.</p></article></body></html>"))
            server.enqueue(MockResponse().setBody("Plain notes from a text file."))
            submit("Web link", server.url("/tides").toString(), "Import")
            waitFor("The moon pulls the oceans toward it.")
            // The heading inside the article element is kept and the nav menu text is dropped.
            assertTrue(shown("Tides explained") && !shown("Menu"))
            back()
            submit("Web link", server.url("/files/notes.txt").toString(), "Import")
            waitFor("Plain notes from a text file.")
            // A plain-text link is titled by its URL's last path segment. The test relies on the
            // newest entry being first in HistoryStore.all.
            assertEquals("notes.txt", HistoryStore.all(rule.activity).first().title)
        }
    }

    @Test
    fun blockedAndInvalidLinksToastTheirMessage() {
        // A video-site link is refused with a toast, and the link dialog stays open for the next
        // type.
        submit("Web link", "https://www.youtube.com/watch?v=abc", "Import")
        rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(
            "Can't import media from YouTube. Download the file, then import it here.",
            ShadowToast.getTextOfLatestToast(),
        )
        type("not a link", "Import")
        // Compares the exact text because the latest toast stays the earlier message until the new
        // one shows.
        rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "That doesn't look like a valid web link." }
        assertNull(GlobalContext.get().get<SourceSession>().value)
    }
}
