package com.welrato.dev.works.ai.media.artha.sense.data.ai

/**
 * One downloadable on-device language model, as listed by [AiModelCatalog].
 */
data class AiModel(
    /** Stable id for prefs and download tracking. */
    val id: String,
    val displayName: String,
    /** File name under [AiModelStore.dir]. */
    val fileName: String,
    val downloadUrl: String,
    /** Short human label for the size. For UI display only. */
    val sizeLabel: String,
    /** Size used when the server does not report one. */
    val expectedSizeBytes: Long,
    /** Languages and memory needs, shown under the name. */
    val note: String,
    val recommended: Boolean,
    /** True for models suited to devices with little memory. */
    val lowMemory: Boolean = false,
    /** True for reasoning models, which are told to skip their thinking phase. */
    val thinking: Boolean = false,
)
