/*
 * Fetches a text-to-speech model archive, unpacks it into the model store directory and reports
 * progress as a flow of download states. The download and extraction callbacks push progress
 * fractions into one channel flow, which runs on the IO dispatcher. After extraction, the cached
 * archive is deleted and the store check chooses Completed or Failed. Any exception along the way
 * becomes a single Failed state.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.tts

import android.content.Context
import com.welrato.dev.works.ai.media.artha.sense.core.ParallelDownloader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/** Downloads and unpacks a TTS model `.tar.bz2` into [TtsModelStore]. */
object TtsModelDownloader {

    fun download(context: Context, model: TtsModel): Flow<TtsDownloadState> = channelFlow {
        val root = TtsModelStore.rootDir(context)
        val archive = File(context.cacheDir, model.archiveName)

        // PHASE 1 — download.
        ParallelDownloader.download(model.url, archive) { bytes, total ->
            val fraction = if (total > 0) (bytes.toFloat() / total).coerceIn(0f, 1f) else 0f
            // trySend does not suspend, so a progress update can be dropped when the collector
            // falls behind. A total of zero or less reports 0.
            trySend(TtsDownloadState.Downloading(fraction))
        }

        // PHASE 2 — decompress .tar.bz2.
        // Uncompressed size is estimated as 2.1x the archive size.
        val uncompressedTotal = (model.sizeBytes * 21 / 10).coerceAtLeast(1L)
        // For a sizeBytes of 100, the estimate is 210. coerceAtLeast keeps it at 1 or more, so a
        // size of zero cannot divide by zero.
        var done = 0L
        trySend(TtsDownloadState.Extracting(0f))
        // Extraction progress is capped at 0.99, so only Completed marks the end.
        extract(
            archive, root,
            onProgress = { n ->
                done += n
                trySend(TtsDownloadState.Extracting((done.toFloat() / uncompressedTotal).coerceIn(0f, 0.99f)))
            },
        )
        archive.delete()

        // The final states use the suspending send, so they are not dropped.
        if (TtsModelStore.isDownloaded(context, model)) send(TtsDownloadState.Completed)
        else send(TtsDownloadState.Failed("Model files were missing after extraction."))
    }.flowOn(Dispatchers.IO).catch { e: Throwable ->
        emit(TtsDownloadState.Failed(e.message ?: "Download error"))
    }

    private inline fun extract(archive: File, destRoot: File, onProgress: (Int) -> Unit) {
        BZip2CompressorInputStream(archive.inputStream().buffered(1 shl 20)).use { bz2 ->
            TarArchiveInputStream(bz2).use { tar ->
                val canonicalRoot = destRoot.canonicalPath
                val buffer = ByteArray(1 shl 20)
                var entry = tar.nextEntry
                while (entry != null) {
                    val outFile = File(destRoot, entry.name)
                    // Canonical paths resolve '..' segments, so an entry such as '../x' fails the
                    // prefix test. The root itself passes.
                    val canonicalOut = outFile.canonicalPath
                    // Reject entries that would escape the destination directory.
                    if (canonicalOut != canonicalRoot &&
                        !canonicalOut.startsWith(canonicalRoot + File.separator)
                    ) {
                        throw IOException("Unsafe archive entry: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { out ->
                            while (true) {
                                // tar.read returns only the current entry's bytes and gives -1 at
                                // that entry's end.
                                val n = tar.read(buffer)
                                if (n < 0) break
                                out.write(buffer, 0, n)
                                onProgress(n)
                            }
                        }
                    }
                    entry = tar.nextEntry
                }
            }
        }
    }
}
