/*
 * Maps a content Uri and a file-type string to a DocContent by reading the file either as plain
 * text or as a zip archive of XML parts. DOCX, PPTX and XLSX go through readZipEntries, which
 * streams the archive once and keeps only the entries a predicate accepts, as strings keyed by
 * entry name. Pull-parsers then walk each part and match tags by their local name, so namespace
 * prefixes such as "w:" or "a:" make no difference. For spreadsheets the shared-string table and
 * workbook sheet names are parsed before the sheets, which are then resolved against them. The
 * object holds no state between calls, and each parser keeps only local flags.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.office

import android.content.Context
import android.net.Uri
import android.util.Xml
import java.io.BufferedInputStream
import java.io.StringReader
import java.util.Locale
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Extracts readable text / cells from the "office" file family using only the JDK's
 * `java.util.zip` and the platform's `android.util.Xml` pull-parser.
 *
 *  • DOCX → text   (word/document.xml)
 *  • PPTX → text per slide
 *  • XLSX → rows   (xl/sharedStrings + xl/worksheets)
 *  • TXT/CSV/logs → read as text
 *  • legacy DOC / PPT / XLS → [DocContent.Failed] ("legacy")
 *
 * Text and sheet sizes are capped, and [extract] returns a [DocContent.Failed] rather than throwing.
 */
object OfficeExtractor {

    /**
     * Applied to decoded text, and for PPTX to the joined output after the slide headings have
     * been added.
     */
    private const val MAX_CHARS = 500_000      // text cap
    private const val MAX_SHEET_ROWS = 1000
    private const val MAX_SHEET_COLS = 50

    /**
     * The extension is lowercased with Locale.ROOT, so "DOCX" matches "docx" whatever the device
     * locale is. Zip and XML errors thrown by any branch reach the catch below.
     */
    fun extract(context: Context, uri: Uri, type: String): DocContent = try {
        when (type.lowercase(Locale.ROOT)) {
            "txt", "log", "json", "xml", "html", "htm", "csv", "md" ->
                DocContent.Text(readAllText(context, uri))

            "docx" -> DocContent.Text(
                readZipEntries(context, uri) { it == "word/document.xml" }["word/document.xml"]
                    ?.let { pullText(it) }.orEmpty()
                    .take(MAX_CHARS),
            )

            "pptx" -> DocContent.Text(extractPptx(context, uri))

            "xlsx" -> extractXlsx(context, uri)

            // legacy binary formats are not extracted
            "ppt", "xls", "doc" -> DocContent.Failed("legacy")

            else -> DocContent.Failed("unsupported")
        }
    } catch (t: Throwable) {
        // A Throwable with a null message gets this fixed string as its reason.
        DocContent.Failed(t.message ?: "Could not read this file")
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun readAllText(context: Context, uri: Uri): String =
        context.contentResolver.openInputStream(uri)
            ?.use { it.readBytes().decodeToString().take(MAX_CHARS) }
            .orEmpty()

    /** Reads the requested zip entries (matching [want]) into a name→xml map. Streams the whole
     *  zip once, reading only the entries we care about. */
    private fun readZipEntries(
        context: Context,
        uri: Uri,
        want: (String) -> Boolean,
    ): Map<String, String> {
        // Keeps entries in archive order; callers sort the keys themselves. If the resolver
        // returns no stream, the caller gets an empty map rather than an error.
        val out = LinkedHashMap<String, String>()
        val input = context.contentResolver.openInputStream(uri) ?: return out
        input.use {
            ZipInputStream(BufferedInputStream(it)).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    // Names are compared exactly as stored in the archive. If two entries share a
                    // name, the later one overwrites the earlier.
                    if (!entry.isDirectory && want(entry.name)) {
                        // readBytes on a ZipInputStream stops at the end of the current entry, and
                        // decodeToString decodes the bytes as UTF-8.
                        out[entry.name] = zip.readBytes().decodeToString()
                    }
                    // Skips any unread bytes of the current entry before moving on to the next
                    // one.
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
            }
        }
        return out
    }

    /** Text of every slide, each under a "Slide n" heading, in slide-number order. */
    private fun extractPptx(context: Context, uri: Uri): String {
        // Relationship files such as "ppt/slides/_rels/slide1.xml.rels" fail both tests, so only
        // the slide parts themselves are kept.
        val slides = readZipEntries(context, uri) { it.startsWith("ppt/slides/slide") && it.endsWith(".xml") }
        // A deck with no slide parts yields empty text, not a Failed result.
        if (slides.isEmpty()) return ""
        // Heading numbers come from sorted position, not from the file number. For example,
        // slide1, slide2 and slide10 get the headings 1, 2 and 3.
        val sb = StringBuilder()
        // Slide order: slide1.xml, slide2.xml … sort numerically
        slides.entries.sortedBy { numberIn(it.key) }.forEachIndexed { i, e ->
            sb.append("— Slide ").append(i + 1).append(" —\n").append(pullText(e.value)).append("\n\n")
        }
        return sb.toString().take(MAX_CHARS)
    }

    /** Pull all <t> text tokens out of a WordprocessingML / DrawingML part, one line per <p>. */
    private fun pullText(xml: String): String {
        val sb = StringBuilder()
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        // True only between the start and end of an element whose local name is "t", so text in
        // any other element is dropped.
        var inText = false
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> if (local(parser.name) == "t") inText = true
                XmlPullParser.TEXT -> if (inText) sb.append(parser.text)
                XmlPullParser.END_TAG -> {
                    val n = local(parser.name)
                    // A newline is appended after every "p" element, including empty ones.
                    if (n == "t") inText = false
                    else if (n == "p") sb.append('\n') // paragraph/shape break
                }
            }
            event = parser.next()
        }
        // Trimming removes the blank lines left by empty leading or trailing paragraphs.
        return sb.toString().trim()
    }

    private fun extractXlsx(context: Context, uri: Uri): DocContent {
        // A single pass over the archive collects the shared strings, the workbook and every
        // worksheet part.
        val parts = readZipEntries(context, uri) {
            it == "xl/sharedStrings.xml" || it == "xl/workbook.xml" || (it.startsWith("xl/worksheets/sheet") && it.endsWith(".xml"))
        }
        // With no shared-string part the list is empty, so every "s" cell resolves to "".
        val shared = parts["xl/sharedStrings.xml"]?.let { parseSharedStrings(it) }.orEmpty()
        val names = parts["xl/workbook.xml"]?.let { parseSheetNames(it) }.orEmpty()
        val sheetFiles = parts.keys
            .filter { it.startsWith("xl/worksheets/sheet") && it.endsWith(".xml") }
            .sortedBy { numberIn(it) }
        // Unlike PPTX, a workbook with no sheet parts is reported as Failed.
        if (sheetFiles.isEmpty()) return DocContent.Failed("empty")

        // The i-th sheet file in numeric order takes the i-th name from workbook.xml, or "Sheet
        // i+1" once the names run out. The !! cannot fail, because f was taken from parts.keys.
        val sheets = sheetFiles.mapIndexed { i, f ->
            SheetData(names.getOrNull(i) ?: "Sheet ${i + 1}", parseSheet(parts[f]!!, shared))
        }
        return DocContent.Sheets(sheets)
    }

    private fun parseSharedStrings(xml: String): List<String> {
        // Each "si" becomes one entry holding all of its "t" runs joined, so list indices follow
        // "si" order. A "t" outside any "si" is ignored.
        val out = ArrayList<String>()
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        val cur = StringBuilder()
        var inSi = false; var inT = false
        var e = parser.eventType
        while (e != XmlPullParser.END_DOCUMENT) {
            when (e) {
                XmlPullParser.START_TAG -> when (local(parser.name)) {
                    "si" -> { inSi = true; cur.setLength(0) }
                    "t" -> if (inSi) inT = true
                }
                XmlPullParser.TEXT -> if (inT) cur.append(parser.text)
                XmlPullParser.END_TAG -> when (local(parser.name)) {
                    "t" -> inT = false
                    "si" -> { out.add(cur.toString()); inSi = false }
                }
            }
            e = parser.next()
        }
        return out
    }

    private fun parseSheetNames(xml: String): List<String> {
        // Collects the name attribute of each "sheet" element in document order. A sheet with no
        // name is skipped, which shifts every later name down one index.
        val out = ArrayList<String>()
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        var e = parser.eventType
        while (e != XmlPullParser.END_DOCUMENT) {
            if (e == XmlPullParser.START_TAG && local(parser.name) == "sheet") {
                parser.getAttributeValue(null, "name")?.let(out::add)
            }
            e = parser.next()
        }
        return out
    }

    private fun parseSheet(xml: String, shared: List<String>): List<List<String>> {
        val rows = ArrayList<List<String>>()
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))

        // Cells are keyed by column index, so a row holding only C1 leaves gaps at 0 and 1 that
        // are filled with "" later.
        var rowCells = HashMap<Int, String>()
        var maxColInRow = -1
        var curRef = -1
        var curType: String? = null
        var inV = false; var inT = false
        val v = StringBuilder()
        var maxCols = 0

        var e = parser.eventType
        // Parsing stops as soon as MAX_SHEET_ROWS rows have been collected.
        while (e != XmlPullParser.END_DOCUMENT && rows.size < MAX_SHEET_ROWS) {
            when (e) {
                XmlPullParser.START_TAG -> when (local(parser.name)) {
                    "row" -> { rowCells = HashMap(); maxColInRow = -1 }
                    "c" -> {
                        // A cell with no "r" attribute gets -1 and is then dropped by the range
                        // check below.
                        curRef = colIndexOf(parser.getAttributeValue(null, "r"))
                        curType = parser.getAttributeValue(null, "t")
                        v.setLength(0)
                    }
                    "t" -> inT = true      // inline string
                    "v" -> inV = true
                }
                // The same buffer collects the text of either a "v" or an inline "t" element; it
                // is cleared at each cell start.
                XmlPullParser.TEXT -> if (inV || inT) v.append(parser.text)
                XmlPullParser.END_TAG -> when (local(parser.name)) {
                    "v" -> inV = false
                    "t" -> inT = false
                    "c" -> {
                        val raw = v.toString()
                        // With t="s" and a value of "3" the cell becomes shared[3]; text that is
                        // not numeric or is out of range gives "". All other cell types keep their
                        // raw text.
                        val value = if (curType == "s") shared.getOrNull(raw.trim().toIntOrNull() ?: -1).orEmpty() else raw
                        if (curRef in 0 until MAX_SHEET_COLS) {
                            rowCells[curRef] = value
                            if (curRef > maxColInRow) maxColInRow = curRef
                        }
                        curRef = -1; curType = null
                    }
                    "row" -> {
                        // With cells at A and D, maxColInRow is 3 and the width is 4, giving ["a",
                        // "", "", "d"]. A row with no cells gets width 0.
                        val width = (maxColInRow + 1).coerceAtMost(MAX_SHEET_COLS)
                        val row = List(width) { rowCells[it].orEmpty() }
                        rows.add(row)
                        // The widest row sets the width that every row is padded to on return.
                        if (width > maxCols) maxCols = width
                    }
                }
            }
            e = parser.next()
        }
        // pad every row to the widest so the table renders square
        return rows.map { r -> if (r.size < maxCols) r + List(maxCols - r.size) { "" } else r }
    }

    /** "A1" → 0, "B3" → 1, "AA7" → 26 … (column index from the cell reference letters). */
    private fun colIndexOf(ref: String?): Int {
        // A missing or empty reference gives -1, which the caller treats as an unusable column.
        if (ref.isNullOrEmpty()) return -1
        var col = 0
        var i = 0
        // Only the leading letters are read; the row digits end the loop.
        while (i < ref.length && ref[i].isLetter()) {
            // A letter counts as a base-26 digit with A = 1. For example, "AB" gives 1*26+2 = 28,
            // which returns 27.
            col = col * 26 + (ref[i].uppercaseChar() - 'A' + 1)
            i++
        }
        return col - 1
    }

    /**
     * Takes the digits directly before ".xml", so "xl/worksheets/sheet12.xml" gives 12. A name
     * with no match sorts as 0.
     */
    internal fun numberIn(name: String): Int =
        Regex("""(\d+)\.xml""").find(name)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    /**
     * Removes any namespace prefix, so "w:t" becomes "t", and a null name becomes "".
     */
    private fun local(name: String?): String = name?.substringAfterLast(':').orEmpty()
}
