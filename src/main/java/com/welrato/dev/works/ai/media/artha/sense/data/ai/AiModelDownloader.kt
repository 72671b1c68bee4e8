/*
 * Downloads a model into a temporary file in the model store directory, then renames or copies it
 * to its final name, reporting progress as a flow of states. download first probes the URL with a
 * one-byte range request to learn the total size and whether ranges work, checks free space, then
 * picks either parallel ranged segments written into a pre-sized file or one resumable stream. A
 * ticker coroutine reads the shared AtomicLong byte counter every 300 ms to emit Downloading
 * states and is cancelled once the transfer returns or throws. Each transfer path retries up to
 * five attempts with growing delays, and download turns the final exception into Failed.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.ai

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

@Suppress("unused")
object AiModelDownloader {

    /**
     * Read buffer of 64 KiB, used by both transfer paths.
     */
    private const val BUF = 65536
    private const val SEGMENTS = 6
    /**
     * A temporary file left by an earlier run is what singleStream resumes from.
     */
    private const val TMP_EXT = ".aitmp"

    /**
     * Downloads [model]. Flow emits Downloading → Completed | Failed.
     * Resumes a partial download via HTTP Range; uses parallel ranged
     * segments when the server supports it.
     */
    fun download(context: Context, model: AiModel): Flow<AiDownloadState> = channelFlow {
        val dir = AiModelStore.dir(context)
        val tmp = File(dir, model.fileName + TMP_EXT)
        val finalFile = File(dir, model.fileName)

        // Returns without touching the network when the store already holds the model.
        if (AiModelStore.isDownloaded(context, model)) {
            send(AiDownloadState.Completed); return@channelFlow
        }

        try {
            val probe = probe(model.downloadUrl)
            // Falls back to the expected size when the probe failed or the server reported no
            // length (-1).
            val total = if (probe.total > 0) probe.total else model.expectedSizeBytes
            // Ranged segments need both a 206 reply to the probe and a known size.
            val ranges = probe.rangeOk && total > 0

            // Adds a 50 MiB margin; for example, a 1024 MiB model needs 1074 MiB free. The check
            // is skipped when the size is unknown.
            val need = total + 50L * 1024 * 1024
            if (total > 0 && dir.usableSpace < need) {
                send(AiDownloadState.Failed(
                    "Not enough storage — free up ~${total / (1024 * 1024)} MB.")); return@channelFlow
            }

            val received = AtomicLong(0)
            // Files of 8 MiB or less, or servers without range support, use one stream.
            val conns = if (ranges && total > 8L * 1024 * 1024) SEGMENTS else 1

            val ticker = launch {
                var last = 0L; var lastT = System.currentTimeMillis()
                while (isActive) {
                    delay(300)
                    val now = System.currentTimeMillis()
                    val r = received.get()
                    // Clamping to at least 1 ms avoids division by zero. For example, 3,000,000
                    // new bytes over 300 ms gives 10,000,000 bytes per second.
                    val dt = (now - lastT).coerceAtLeast(1)
                    val speed = (r - last) * 1000 / dt
                    val frac = if (total > 0) (r.toFloat() / total).coerceIn(0f, 1f) else 0f
                    // trySend does not suspend, so a slow collector makes an update drop rather
                    // than stall the ticker.
                    trySend(AiDownloadState.Downloading(frac, speed, r, total, conns))
                    last = r; lastT = now
                }
            }

            try {
                withContext(Dispatchers.IO) {
                    if (conns > 1) parallelDownload(model.downloadUrl, tmp, total, conns, received)
                    else singleStream(model.downloadUrl, tmp, received)
                }
            } finally {
                // Cancelling in finally stops the ticker even when the transfer throws; a live
                // child would keep the channelFlow from completing.
                ticker.cancel()
            }
            // With an unknown total, any length is accepted; otherwise the file must match the
            // total exactly.
            if (total <= 0 || tmp.length() == total) {
                // renameTo can fail, for example across filesystems, so the fallback copies and
                // then deletes the temporary file.
                if (!tmp.renameTo(finalFile)) { tmp.copyTo(finalFile, overwrite = true); tmp.delete() }
                send(AiDownloadState.Completed)
            } else {
                val got = tmp.length()
                // Deleting the short file means the next try starts from zero.
                tmp.delete()
                send(AiDownloadState.Failed("Download incomplete ($got/$total bytes). Try again."))
            }
        } catch (e: Exception) {
            send(AiDownloadState.Failed(e.message ?: "Download failed"))
        }
    }.flowOn(Dispatchers.IO)

    private data class Probe(val total: Long, val rangeOk: Boolean)

    /**
     * A 206 reply gives the total after the slash in Content-Range; for example, "bytes
     * 0-0/52428800" gives 52428800. Any other code uses Content-Length, and any exception yields
     * an unknown size with no range support.
     */
    private fun probe(url: String): Probe {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.setRequestProperty("Range", "bytes=0-0")
            conn.setRequestProperty("User-Agent", "Transcriber-Android/1.0")
            conn.connectTimeout = 30_000; conn.readTimeout = 30_000
            conn.instanceFollowRedirects = true
            conn.connect()
            val code = conn.responseCode
            val total = if (code == 206) {
                conn.getHeaderField("Content-Range")?.substringAfter('/')?.toLongOrNull() ?: -1L
            } else conn.contentLengthLong
            conn.disconnect()
            Probe(total, code == 206)
        } catch (e: Exception) {
            Probe(-1, false)
        }
    }

    private suspend fun parallelDownload(
        url: String, tmp: File, total: Long, conns: Int, received: AtomicLong
    ) = coroutineScope {
        tmp.parentFile?.mkdirs()
        // Pre-sizing lets each segment seek to its own offset and write independently.
        RandomAccessFile(tmp, "rw").use { it.setLength(total) }
        // For example, a total of 60,000,003 bytes split six ways gives seg 10,000,000, and the
        // last segment spans 50,000,000 to 60,000,002, absorbing the remainder of 3.
        val seg = total / conns
        (0 until conns).map { i ->
            val start = i * seg
            val end = if (i == conns - 1) total - 1 else start + seg - 1
            async(Dispatchers.IO) { downloadSegment(url, tmp, start, end, received) }
        }.awaitAll()
    }

    /**
     * pos advances with every write, so a retry requests only the unfinished rest of the range;
     * bytes already counted in received stay counted.
     */
    private suspend fun downloadSegment(
        url: String, tmp: File, start: Long, end: Long, received: AtomicLong
    ) {
        var pos = start
        var attempt = 0
        while (true) {
            try {
                if (pos > end) return
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.setRequestProperty("Range", "bytes=$pos-$end")
                conn.setRequestProperty("User-Agent", "Transcriber-Android/1.0")
                conn.connectTimeout = 30_000; conn.readTimeout = 60_000
                conn.connect()
                if (conn.responseCode !in listOf(200, 206)) {
                    conn.disconnect(); throw Exception("HTTP ${conn.responseCode}")
                }
                conn.inputStream.use { ins ->
                    RandomAccessFile(tmp, "rw").use { raf ->
                        raf.seek(pos)
                        val buf = ByteArray(BUF)
                        while (true) {
                            val n = ins.read(buf); if (n == -1) break
                            raf.write(buf, 0, n); pos += n
                            received.addAndGet(n.toLong())
                        }
                    }
                }
                conn.disconnect()
                // A connection that ends cleanly before the range is whole is retried like a failure.
                if (pos <= end) throw Exception("Segment ended early ($pos of $end).")
                return
            } catch (e: Exception) {
                // Five attempts in total, with waits of 2, 4, 6 and 8 s. The fifth failure is
                // rethrown, which cancels the sibling segments through coroutineScope.
                attempt++
                if (attempt >= 5) throw e
                delay(2000L * attempt)
            }
        }
    }

    private suspend fun singleStream(url: String, tmp: File, received: AtomicLong) {
        var attempt = 0
        while (true) {
            try {
                // Resumes from whatever length the temporary file already has.
                var start = if (tmp.exists()) tmp.length() else 0L
                received.set(start)
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.setRequestProperty("User-Agent", "Transcriber-Android/1.0")
                if (start > 0) conn.setRequestProperty("Range", "bytes=$start-")
                conn.connectTimeout = 30_000; conn.readTimeout = 60_000
                conn.connect()
                if (conn.responseCode !in listOf(200, 206)) {
                    conn.disconnect(); throw Exception("HTTP ${conn.responseCode}")
                }
                // A 200 reply to a range request means the full body is coming, so the file
                // restarts empty, and append mode below follows start.
                if (conn.responseCode == 200 && start > 0) { start = 0; tmp.delete(); received.set(0) }
                conn.inputStream.use { ins ->
                    FileOutputStream(tmp, start > 0).use { out ->
                        val buf = ByteArray(BUF)
                        while (true) {
                            val n = ins.read(buf); if (n == -1) break
                            out.write(buf, 0, n); received.addAndGet(n.toLong())
                        }
                    }
                }
                conn.disconnect()
                return
            } catch (e: Exception) {
                // Waits of 3, 6, 9 and 12 s, then the fifth failure is rethrown.
                attempt++
                if (attempt >= 5) throw e
                delay(3000L * attempt)
            }
        }
    }
}
