package com.welrato.dev.works.ai.media.artha.sense.data.whisper

/** One downloadable file belonging to a model. */
data class ModelFile(
    val name: String,
    val url: String,
    val approxBytes: Long,
)
