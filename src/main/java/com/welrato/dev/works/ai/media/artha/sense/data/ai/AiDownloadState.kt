package com.welrato.dev.works.ai.media.artha.sense.data.ai

/**
 * States of a language-model download, as emitted by [AiModelDownloader]: Downloading carries its
 * progress, Failed carries its message.
 */
sealed interface AiDownloadState {
    data class Downloading(
        val fraction: Float,
        val bytesPerSec: Long,
        val received: Long,
        val total: Long,
        val connections: Int,
    ) : AiDownloadState
    data object Completed : AiDownloadState
    data class Failed(val message: String) : AiDownloadState
}
