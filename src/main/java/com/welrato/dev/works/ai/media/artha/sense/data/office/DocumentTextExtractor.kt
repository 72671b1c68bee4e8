package com.welrato.dev.works.ai.media.artha.sense.data.office

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import com.welrato.dev.works.ai.media.artha.sense.data.ocr.ImageOcr
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType
import com.google.mlkit.vision.common.InputImage
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Extracts text from non-audio sources:
 *  * PDF text layer, **falling back to OCR** of rendered pages for scanned/image-only PDFs
 *  * DOC / XML / text via [OfficeExtractor]
 *  * image → OCR
 *
 * Any other source type yields an empty string.
 */
class DocumentTextExtractor(
    private val context: Context,
    private val ocr: ImageOcr,
) {

    /** Upper bound on the number of PDF pages rendered and OCR'd. */
    private val maxOcrPages = 50

    /** Upper bound, in pixels, on each side of a rendered PDF page bitmap. */
    private val maxRenderSide = 4096

    /**
     * Runs on the IO dispatcher because every branch reads from a content URI.
     */
    suspend fun extract(uri: Uri, type: SourceType, fileName: String? = null): String =
        withContext(Dispatchers.IO) {
            when (type) {
                SourceType.Pdf -> extractPdf(uri)
                SourceType.Image -> ocr.recognize(uri)
                SourceType.Doc, SourceType.Text, SourceType.Xml -> extractOffice(uri, type, fileName)
                else -> ""
            }
        }

    /** Digital text layer first; if the PDF is scanned/image-only, OCR its rendered pages. */
    suspend fun extractPdf(uri: Uri): String {
        val direct = context.contentResolver.openInputStream(uri)?.use { stream ->
            PDDocument.load(stream).use { doc -> PDFTextStripper().getText(doc).trim() }
        }.orEmpty()
        // A missing stream or an empty text layer both lead to OCR of the rendered pages.
        return direct.ifBlank { ocrPdf(uri) }
    }

    /** Render PDF pages to bitmaps and OCR each — needed when the PDF has no text layer. */
    private suspend fun ocrPdf(uri: Uri): String {
        val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: return ""
        return pfd.use { parcel ->
            PdfRenderer(parcel).use { renderer ->
                val pages = minOf(renderer.pageCount, maxOcrPages)
                buildString {
                    for (i in 0 until pages) {
                        renderer.openPage(i).use { page ->
                            // Rendered at twice the page size (scaled down to at most
                            // maxRenderSide pixels per side) on a white background.
                            val scale = minOf(
                                2f,
                                maxRenderSide.toFloat() / page.width,
                                maxRenderSide.toFloat() / page.height,
                            )
                            // The floor of 1 keeps a degenerate page from yielding a zero-sized
                            // bitmap, which createBitmap rejects. For a 612×792 page the scale is
                            // 2, giving 1224×1584. For a 3000×1000 page it is 4096/3000 ≈ 1.365,
                            // giving 4096×1365.
                            val width = (page.width * scale).toInt().coerceIn(1, maxRenderSide)
                            val height = (page.height * scale).toInt().coerceIn(1, maxRenderSide)
                            val bitmap = Bitmap.createBitmap(
                                width, height, Bitmap.Config.ARGB_8888,
                            )
                            // PdfRenderer draws only page content, so unpainted pixels would
                            // otherwise stay transparent behind the text given to OCR.
                            Canvas(bitmap).drawColor(Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            val image = InputImage.fromBitmap(bitmap, 0)
                            val text = ocr.recognize(image)
                            // Blank pages are dropped, and recognized pages are separated by an
                            // empty line.
                            if (text.isNotBlank()) append(text).append("\n\n")
                            // Frees pixel memory before the next page, so a multi-page scan holds
                            // one page bitmap at a time.
                            bitmap.recycle()
                        }
                    }
                }.trim()
            }
        }
    }

    /** Office/text extraction via [OfficeExtractor]; sheets are flattened to tab-separated rows. */
    fun extractOffice(uri: Uri, type: SourceType, fileName: String?): String {
        // A missing or unusable extension falls back to the default for the declared type.
        val ext = extensionOf(fileName) ?: defaultExt(type)
        return when (val content = OfficeExtractor.extract(context, uri, ext)) {
            is DocContent.Text -> content.text
            is DocContent.Sheets -> content.sheets.joinToString("\n\n") { sheet ->
                buildString {
                    append(sheet.name).append('\n')
                    for (row in sheet.rows) append(row.joinToString("\t")).append('\n')
                }
            }
            is DocContent.Failed -> throw IllegalStateException(content.reason)
        }
    }

    private fun extensionOf(fileName: String?): String? {
        // Path segments are dropped first. "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and
        // "notes." gives null.
        val name = fileName?.substringAfterLast('/') ?: return null
        if ('.' !in name) return null
        return name.substringAfterLast('.').lowercase().takeIf { it.isNotBlank() }
    }

    private fun defaultExt(type: SourceType): String = when (type) {
        SourceType.Doc -> "docx"
        SourceType.Xml -> "xml"
        else -> "txt"
    }
}
