package com.welrato.dev.works.ai.media.artha.sense.data.whisper

/**
 * One downloadable Whisper model, made of three separate files:
 * encoder, decoder and tokens.
 */
data class WhisperModel(
    /** Stable id for prefs/storage. */
    val id: String,
    val displayName: String,
    /** Short human label for the size. For UI display only. */
    val sizeLabel: String,
    /** Short human label for the speed. */
    val speedLabel: String,
    val recommended: Boolean,
    /** True for multilingual models; false for English-only. */
    val multilingual: Boolean,
    val encoder: ModelFile,
    val decoder: ModelFile,
    val tokens: ModelFile,
) {
    /** Every file that must be present on disk for this model to be usable. */
    val files: List<ModelFile> get() = listOf(encoder, decoder, tokens)

    /**
     * Only an estimate built from the three approxBytes values. For example, 30 MB encoder + 90 MB
     * decoder + 1 MB tokens gives about 121 MB. It is not the size measured on disk.
     */
    val totalApproxBytes: Long get() = files.sumOf { it.approxBytes }
}
