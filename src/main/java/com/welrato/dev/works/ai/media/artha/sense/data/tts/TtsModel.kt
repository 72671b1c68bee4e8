package com.welrato.dev.works.ai.media.artha.sense.data.tts

/**
 * A downloadable voice model plus all the voices it offers.
 */
data class TtsModel(
    val id: String,
    val displayName: String,
    val url: String,
    val archiveName: String,
    val dirName: String,
    val sizeLabel: String,
    /** Download size in bytes. */
    val sizeBytes: Long,
    /** The speakers this model offers. */
    val voices: List<TtsVoice>,
)
