/*
 * Closed set of the six states a model can be in, so a when expression over it must handle every
 * case; only Downloading, Extracting and Failed carry data.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.models

/** Display model for the on-device AI model state. */
sealed interface ModelStatus {
    data object Active : ModelStatus
    data object Installed : ModelStatus
    data object NotDownloaded : ModelStatus
    /**
     * Byte counts and rate default to zero when only the percent is known.
     */
    data class Downloading(
        val percent: Int,
        val received: Long = 0,
        val total: Long = 0,
        val bytesPerSec: Long = 0,
    ) : ModelStatus
    data class Extracting(val percent: Int) : ModelStatus
    data class Failed(val message: String) : ModelStatus
}
