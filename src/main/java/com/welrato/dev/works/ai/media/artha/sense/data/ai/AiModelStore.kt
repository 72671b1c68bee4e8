/*
 * Keeps model files in an ai_models folder inside the app's private files directory, and maps each
 * catalog entry to a file named by its fileName. activeModel combines the saved choice from
 * AiPrefs with on-disk checks, so a choice whose file is gone is replaced by the first downloaded
 * catalog model.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.ai

import android.content.Context
import java.io.File

object AiModelStore {

    /**
     * mkdirs runs on every call and its result is ignored, so the folder exists before any model
     * path is built.
     */
    fun dir(context: Context): File =
        File(context.filesDir, "ai_models").apply { mkdirs() }

    fun file(context: Context, model: AiModel): File =
        File(dir(context), model.fileName)

    fun isDownloaded(context: Context, model: AiModel): Boolean {
        val f = file(context, model)
        // A zero-length file counts as not downloaded.
        return f.exists() && f.length() > 0L
    }

    fun installedBytes(context: Context, model: AiModel): Long {
        val f = file(context, model)
        return if (f.exists()) f.length() else 0L
    }

    fun delete(context: Context, model: AiModel) {
        // The Boolean result is ignored, so a missing file is not treated as an error.
        file(context, model).delete()
    }

    /** Currently selected model — validated to still exist on disk. */
    fun activeModel(context: Context): AiModel? {
        val id = AiPrefs(context).activeModelId
        val selected = AiModelCatalog.byId(id)
        if (selected != null && isDownloaded(context, selected)) return selected
        // Fall back to any downloaded model
        return AiModelCatalog.models.firstOrNull { isDownloaded(context, it) }
    }

    fun activeModelFile(context: Context): File? =
        activeModel(context)?.let { file(context, it) }
}
