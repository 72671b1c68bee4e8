/*
 * Passes install checks, sizes, deletes and downloads to ModelDownloader with the app context, and
 * turns an audio Uri into text. transcribeUri moves to the default dispatcher and gives runEngine
 * a decode step backed by AudioDecoder. runEngine builds a fresh WhisperEngine for each call and
 * joins the non-empty pieces.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.whisper

import android.content.Context
import android.net.Uri

import com.welrato.dev.works.ai.media.artha.sense.audio.AudioDecoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manages installed Whisper models and runs transcriptions: decodes the
 * audio, streams it through WhisperEngine and returns the joined
 * transcript. Transcription runs on the default dispatcher.
 */
class WhisperRepository(private val context: Context) {

    fun isInstalled(model: WhisperModel): Boolean = ModelDownloader.isInstalled(context, model)
    fun installedBytes(model: WhisperModel): Long = ModelDownloader.installedBytes(context, model)
    fun delete(model: WhisperModel) = ModelDownloader.delete(context, model)

    suspend fun downloadModel(model: WhisperModel, onProgress: (Int) -> Unit) {
        ModelDownloader.download(context, model, onProgress)
    }

    /**
     * Transcribes an imported audio file.
     */
    suspend fun transcribeUri(
        model: WhisperModel,
        uri: Uri,
        language: String,
        translate: Boolean,
        onTranscribeProgress: (Int) -> Unit,
    ): String = withContext(Dispatchers.Default) {
        // The engine argument goes unused here. AudioDecoder pushes each window into onWindow,
        // which transcribes it at once, and its progress values reach the caller unchanged.
        runEngine(model, language, translate, onTranscribeProgress) { _, onWindow, onProgress ->
            AudioDecoder.streamWindows(
                context,
                uri,
                onWindow = onWindow,
                onProgress = onProgress,
            )
        }
    }

    /** Owns the engine lifecycle; [decode] only supplies the audio windows. */
    private fun runEngine(
        model: WhisperModel,
        language: String,
        translate: Boolean,
        onProgress: (Int) -> Unit,
        decode: (WhisperEngine, (FloatArray) -> Unit, (Int) -> Unit) -> Unit,
    ): String {
        val (enc, dec, tok) = ModelDownloader.paths(context, model)
        // English-only models always get auto language and no translation. For example,
        // multilingual false with language "hi" and translate true becomes "" and false.
        val engine = WhisperEngine(
            encoderPath = enc,
            decoderPath = dec,
            tokensPath = tok,
            language = if (model.multilingual) language else "",
            translate = model.multilingual && translate,
        )
        val sb = StringBuilder()
        try {
            decode(engine, { window ->
                val piece = engine.transcribeWindow(window)
                // Empty results are skipped and a space goes only between pieces, so "hello", "",
                // "world" joins as "hello world".
                if (piece.isNotEmpty()) {
                    if (sb.isNotEmpty()) sb.append(' ')
                    sb.append(piece)
                }
            }, onProgress)
        } finally {
            // Placed in finally so the native recognizer is released even when decoding throws.
            engine.close()
        }
        return sb.toString()
    }

    /**
     * nanoTime has an arbitrary origin, so this stamp is not a time of day.
     */
    private fun tempStamp(): String = System.nanoTime().toString()
}
