package com.welrato.dev.works.ai.media.artha.sense.data.whisper

import android.content.Context

import com.welrato.dev.works.ai.media.artha.sense.core.ParallelDownloader

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads a model's 3 files into `filesDir/models/<id>/` and reports progress.
 * Files are streamed to a `.part` file then renamed, so an interrupted download is
 * detected as "not installed" and re-fetched.
 */
object ModelDownloader {

    /**
     * Only this helper creates the folder, so the query helpers below never create an empty one.
     */
    fun modelDir(context: Context, model: WhisperModel): File =
        File(context.filesDir, "models/${model.id}").apply { mkdirs() }

    fun isInstalled(context: Context, model: WhisperModel): Boolean {
        val dir = File(context.filesDir, "models/${model.id}")
        // A zero-length file counts as missing, and a leftover .part file is never treated as
        // installed.
        return model.files.all { File(dir, it.name).let { f -> f.exists() && f.length() > 0 } }
    }

    /** Bytes already on disk for this model. */
    fun installedBytes(context: Context, model: WhisperModel): Long {
        val dir = File(context.filesDir, "models/${model.id}")
        if (!dir.exists()) return 0L
        // Only the listed files are counted, so bytes in an unfinished .part file are left out.
        return model.files.sumOf { File(dir, it.name).let { f -> if (f.exists()) f.length() else 0L } }
    }

    fun delete(context: Context, model: WhisperModel) {
        File(context.filesDir, "models/${model.id}").deleteRecursively()
    }

    /** Resolved absolute paths after install. */
    fun paths(context: Context, model: WhisperModel): Triple<String, String, String> {
        val dir = File(context.filesDir, "models/${model.id}")
        return Triple(
            File(dir, model.encoder.name).absolutePath,
            File(dir, model.decoder.name).absolutePath,
            File(dir, model.tokens.name).absolutePath
        )
    }

    /**
     * Downloads missing files, skipping ones already present.
     * [onProgress] (0..100) reflects byte progress across all files.
     */
    suspend fun download(context: Context, model: WhisperModel, onProgress: (Int) -> Unit) =
        withContext(Dispatchers.IO) {
            val dir = modelDir(context, model)
            // The floor of 1 prevents division by zero when the estimates add up to 0.
            val total = model.totalApproxBytes.coerceAtLeast(1L)
            var completedBytes = 0L

            model.files.forEach { file ->
                val finalFile = File(dir, file.name)
                // A file that is already present adds its estimate rather than its real length, so
                // progress jumps ahead.
                if (finalFile.exists() && finalFile.length() > 0) {
                    completedBytes += file.approxBytes
                    onProgress(((completedBytes * 100) / total).toInt().coerceIn(0, 100))
                    return@forEach
                }
                // Writing to .part keeps the final name absent until the file is complete.
                val part = File(dir, "${file.name}.part")

                // Progress from bytes written so far.
                ParallelDownloader.download(file.url, part) { fileBytes, _ ->
                    val overall = ((completedBytes + fileBytes) * 100) / total
                    onProgress(overall.toInt().coerceIn(0, 100))
                }

                // renameTo can return false, so fall back to copying and then removing the .part
                // file.
                if (!part.renameTo(finalFile)) { part.copyTo(finalFile, overwrite = true); part.delete() }
                // Takes the larger of the estimate and the real size. If a 60 MB estimate lands as
                // 65 MB, the sum can exceed total, which is why progress is clamped.
                completedBytes += file.approxBytes.coerceAtLeast(finalFile.length())
                onProgress(((completedBytes * 100) / total).toInt().coerceIn(0, 100))
            }
            // Completion always reports 100, however the estimates added up.
            onProgress(100)
        }
}
