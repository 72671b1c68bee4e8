/*
 * Turns a pasted link into an import outcome: the classifier picks the kind, then article links
 * are fetched with Jsoup and reduced to text, while direct file links are streamed through the
 * shared OkHttp client into an "imports" folder under the app cache. All of this work runs on the
 * IO dispatcher. Any exception from either fetch path becomes a Failed outcome carrying the
 * exception's message. The classifier sees the raw string, and only the fetch paths get the
 * scheme-normalized URL.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.link

import android.content.Context
import android.net.Uri
import com.welrato.dev.works.ai.media.artha.sense.core.Net
import com.welrato.dev.works.ai.media.artha.sense.domain.link.LinkClassifier
import com.welrato.dev.works.ai.media.artha.sense.domain.link.LinkKind
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.jsoup.Jsoup
import java.io.File

/**
 * Resolves a pasted URL into something the import pipeline can consume.
 *
 * - article link → fetch + extract readable text → [LinkOutcome.Article]
 * - direct file link → download to app cache → [LinkOutcome.DownloadedFile] (a local Uri)
 * - anything else → a clear message ([LinkOutcome.Blocked] / [LinkOutcome.Failed])
 */
class LinkFetcher(private val context: Context) {

    suspend fun resolve(rawUrl: String): LinkOutcome = withContext(Dispatchers.IO) {
        when (val kind = LinkClassifier.classify(rawUrl)) {
            is LinkKind.Blocked -> LinkOutcome.Blocked(kind.platform)
            LinkKind.Invalid -> LinkOutcome.Failed(
                "That doesn't look like a valid web link.",
            )
            is LinkKind.DirectFile -> runCatching { downloadFile(normalize(rawUrl), kind.type) }
                .getOrElse { LinkOutcome.Failed(it.message ?: "Couldn't download that file.") }
            LinkKind.Article -> runCatching { fetchArticle(normalize(rawUrl)) }
                .getOrElse { LinkOutcome.Failed(it.message ?: "Couldn't load that page.") }
        }
    }

    private fun fetchArticle(url: String): LinkOutcome {
        val doc = Jsoup.connect(url)
            .userAgent("Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36")
            .timeout(20_000)
            .followRedirects(true)
            .get()

        // Prefer <article>, then <main>, then <body>; collect paragraphs/headings/lists from it.
        val root = doc.selectFirst("article") ?: doc.selectFirst("main") ?: doc.body()
        val text = root.select("p, h1, h2, h3, h4, li, blockquote")
            .joinToString("\n\n") { it.text() }
            .trim()

        // Length is counted after trimming, so a page yielding under 40 characters of text is
        // reported as unreadable rather than imported as a near-empty article.
        if (text.length < 40) {
            return LinkOutcome.Failed("Couldn't find readable text on that page.")
        }
        // A page without a usable title falls back to its URL, so the Article title is never
        // blank.
        val title = doc.title().ifBlank { url }
        return LinkOutcome.Article(title = title, text = text)
    }

    private fun downloadFile(url: String, type: SourceType): LinkOutcome {
        val request = Request.Builder()
            .url(url)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like " +
                    "Gecko) Chrome/124.0.0.0 Mobile Safari/537.36",
            )
            .build()
        // Use closes the response on every path, including the early returns inside the block.
        Net.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return LinkOutcome.Failed("Download failed (HTTP ${response.code}).")
            }
            val body = response.body ?: return LinkOutcome.Failed("The server sent an empty response.")
            val name = fileNameFrom(url, type)
            val dir = File(context.cacheDir, "imports").apply { mkdirs() }
            // Writing to a name that already exists in the imports folder truncates and overwrites
            // the earlier download.
            val file = File(dir, name)
            file.outputStream().use { out -> body.byteStream().copyTo(out) }
            return LinkOutcome.DownloadedFile(
                uri = Uri.fromFile(file),
                type = type,
                fileName = name,
            )
        }
    }

    private fun fileNameFrom(url: String, type: SourceType): String {
        val fromUrl = url.substringAfterLast('/')
            .substringBefore('?')
            .substringBefore('#')
        if (fromUrl.contains('.') && fromUrl.length in 2..80) return fromUrl
        val ext = when (type) {
            SourceType.Pdf -> "pdf"
            SourceType.Doc -> "docx"
            SourceType.Xml -> "xml"
            SourceType.Text -> "txt"
            SourceType.Audio -> "mp3"
            SourceType.Video -> "mp4"
            else -> "bin"
        }
        // For a Pdf this gives "import_" plus the current millisecond time plus ".pdf", so
        // repeated downloads rarely collide.
        return "import_${System.currentTimeMillis()}.$ext"
    }

    /** Add a scheme to a scheme-less link ("example.com/x" → "https://…"). */
    private fun normalize(raw: String): String {
        val t = raw.trim()
        // Any input already containing "://" passes through unchanged, whatever its scheme.
        return if (t.contains("://")) t else "https://$t"
    }
}
