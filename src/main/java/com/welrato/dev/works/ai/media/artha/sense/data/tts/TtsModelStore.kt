package com.welrato.dev.works.ai.media.artha.sense.data.tts

import android.content.Context

import java.io.File

/**
 * Where downloaded TTS models live (`filesDir/tts/<dirName>/`) and helpers to
 * check install state / sizes / delete.
 */
object TtsModelStore {

    /**
     * Calling this creates the tts folder; modelDir does not create the model's own folder.
     */
    fun rootDir(context: Context): File =
        File(context.filesDir, "tts").apply { mkdirs() }

    fun modelDir(context: Context, model: TtsModel): File =
        File(rootDir(context), model.dirName)

    /** True once the model's core files are present. */
    fun isDownloaded(context: Context, model: TtsModel): Boolean {
        val dir = modelDir(context, model)
        // Only these three files decide install state, and an empty file still counts as present.
        return File(dir, "model.onnx").exists() &&
               File(dir, "voices.bin").exists() &&
               File(dir, "tokens.txt").exists()
    }

    fun installedBytes(context: Context, model: TtsModel): Long {
        val dir = modelDir(context, model)
        if (!dir.exists()) return 0L
        // Counts every file under the model folder, nested ones too, not just the three core
        // files.
        return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    fun delete(context: Context, model: TtsModel) {
        modelDir(context, model).deleteRecursively()
    }
}
