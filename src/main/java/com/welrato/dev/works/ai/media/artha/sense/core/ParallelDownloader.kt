/*
 * Downloads a URL into a file on the IO dispatcher. When the server accepts byte ranges and the
 * size is above 8 MiB, the file is split into six concurrent range requests; otherwise it is
 * fetched over one connection that resumes from whatever the file already holds. A one-byte probe
 * runs first to learn the size and whether ranges work. Both transfer paths add to one shared
 * AtomicLong, which a ticker coroutine reports every 250 ms and once more at the end. A known
 * total that differs from the final file length raises IOException.
 */
package com.welrato.dev.works.ai.media.artha.sense.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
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

object ParallelDownloader {

    private data class Probe(val total: Long, val rangeOk: Boolean)

    private const val MIN_PARALLEL_BYTES = 8L * 1024 * 1024
    private const val SEGMENTS = 6
    private const val BUF = 64 * 1024
    private const val UA = "Artha-Android/1.0"

    suspend fun download(
        url: String,
        dest: File,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ) = withContext(Dispatchers.IO) {
        val probe = probe(url)
        val total = probe.total
        val received = AtomicLong(0L)
        // Six connections are used only when the probe got a 206 and the total is above 8 MiB; an
        // unknown total of -1 always leads to a single stream.
        val conns = if (probe.rangeOk && total > MIN_PARALLEL_BYTES) SEGMENTS else 1

        dest.parentFile?.mkdirs()
        coroutineScope {
            // Reports progress periodically while the transfer runs.
            val ticker = launch {
                while (isActive) {
                    delay(250)
                    onProgress(received.get(), total)
                }
            }
            try {
                if (conns > 1) parallelDownload(url, dest, total, conns, received)
                else singleStream(url, dest, received)
            } finally {
                // Cancelling in finally stops the endless ticker even when the transfer throws, so
                // the enclosing coroutineScope can finish.
                ticker.cancel()
            }
        }
        onProgress(received.get(), total)
        // An unknown total of -1 skips the length check.
        if (total > 0 && dest.length() != total) {
            throw IOException("Download incomplete (${dest.length()}/$total bytes).")
        }
    }

    // Requests a single byte to learn the total size and whether range requests are supported.
    private fun probe(url: String): Probe = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.setRequestProperty("Range", "bytes=0-0")
        c.setRequestProperty("User-Agent", UA)
        c.connectTimeout = 30_000
        c.readTimeout = 30_000
        c.instanceFollowRedirects = true
        c.connect()
        val code = c.responseCode
        val total = if (code == 206) {
            // For example, "bytes 0-0/1048576" gives 1048576; a missing or non-numeric value after
            // '/' gives -1.
            c.getHeaderField("Content-Range")?.substringAfter('/')?.toLongOrNull() ?: -1L
        } else {
            // contentLengthLong is -1 when no length header is sent.
            c.contentLengthLong
        }
        c.disconnect()
        Probe(total, code == 206)
    } catch (_: Exception) {
        // Any failure leaves the size unknown and ranges off, which routes the download to the
        // single stream.
        Probe(-1L, false)
    }

    private suspend fun parallelDownload(
        url: String, dest: File, total: Long, conns: Int, received: AtomicLong,
    ) = coroutineScope {
        // Sizing the file to its full length first lets each segment seek to its own region and
        // write independently.
        RandomAccessFile(dest, "rw").use { it.setLength(total) }
        val segSize = total / conns
        (0 until conns).map { i ->
            val start = i * segSize
            // The last segment takes the remainder: total 100 with 6 connections gives segSize 16
            // and segments 0-15, 16-31, and so on up to 80-99.
            val end = if (i == conns - 1) total - 1 else start + segSize - 1
            async(Dispatchers.IO) { downloadSegment(url, dest, start, end, received) }
        }.awaitAll()
    }

    private suspend fun downloadSegment(url: String, dest: File, start: Long, end: Long, received: AtomicLong) {
        var attempt = 0
        var pos = start
        // pos moves forward with each written chunk, so a retry requests only the part of the
        // segment not yet written, and bytes already counted in received stay valid.
        while (attempt < 5 && pos <= end) {
            try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.setRequestProperty("Range", "bytes=$pos-$end")
                c.setRequestProperty("User-Agent", UA)
                c.connectTimeout = 30_000
                c.readTimeout = 60_000
                c.connect()
                if (c.responseCode !in listOf(200, 206)) {
                    c.disconnect(); throw IOException("HTTP ${c.responseCode}")
                }
                c.inputStream.use { inp ->
                    RandomAccessFile(dest, "rw").use { raf ->
                        raf.seek(pos)
                        val buf = ByteArray(BUF)
                        var n: Int
                        while (inp.read(buf).also { n = it } != -1) {
                            raf.write(buf, 0, n)
                            pos += n
                            received.addAndGet(n.toLong())
                        }
                    }
                }
                c.disconnect()
                // A connection that ends cleanly before the range is whole is retried like a failure.
                if (pos <= end) throw IOException("Segment ended early ($pos of $end).")
                break
            } catch (e: Exception) {
                // There are at most five attempts, with waits of 2, 4, 6 and 8 s between them; the
                // fifth failure is rethrown.
                if (++attempt >= 5) throw e
                delay(2000L * attempt)
            }
        }
    }

    private suspend fun singleStream(url: String, dest: File, received: AtomicLong) {
        var attempt = 0
        while (attempt < 5) {
            try {
                // Each attempt resumes from the bytes already on disk, whether left by an earlier
                // failed attempt or an earlier call, and resets received to match.
                var startByte = if (dest.exists()) dest.length() else 0L
                received.set(startByte)
                val c = URL(url).openConnection() as HttpURLConnection
                c.setRequestProperty("User-Agent", UA)
                if (startByte > 0) c.setRequestProperty("Range", "bytes=$startByte-")
                c.connectTimeout = 30_000
                c.readTimeout = 60_000
                c.connect()
                if (c.responseCode !in listOf(200, 206)) {
                    c.disconnect(); throw IOException("HTTP ${c.responseCode}")
                }
                // Server ignored the range request; start over from the beginning.
                if (c.responseCode == 200 && startByte > 0) {
                    startByte = 0L; dest.delete(); received.set(0L)
                }
                c.inputStream.use { inp ->
                    FileOutputStream(dest, startByte > 0).use { out ->
                        val buf = ByteArray(BUF)
                        var n: Int
                        while (inp.read(buf).also { n = it } != -1) {
                            out.write(buf, 0, n)
                            received.addAndGet(n.toLong())
                        }
                    }
                }
                c.disconnect()
                break
            } catch (e: Exception) {
                // Waits between attempts grow as 3, 6, 9 and 12 s; the fifth failure is rethrown.
                if (++attempt >= 5) throw e
                delay(3000L * attempt)
            }
        }
    }
}
