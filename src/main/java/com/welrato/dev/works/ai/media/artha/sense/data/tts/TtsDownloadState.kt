/*
 * Describes a voice model download as one of four states: downloading, extracting, completed or
 * failed.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.tts

sealed interface TtsDownloadState {
    data class Downloading(val fraction: Float) : TtsDownloadState
    data class Extracting(val fraction: Float) : TtsDownloadState
    data object Completed : TtsDownloadState
    data class Failed(val message: String) : TtsDownloadState
}
