package com.welrato.dev.works.ai.media.artha.sense.data.download

/**
 * One row of [DownloadCenter.downloads]. [progress] is the extraction percent; [message] is the
 * failure text.
 */
data class DownloadStatus(
    val id: String,
    val kind: DlKind,
    val phase: DlPhase,
    val received: Long = 0L,
    val total: Long = 0L,
    val bytesPerSec: Long = 0L,
    val progress: Int = 0,
    val message: String? = null,
) {
    /** Download percent from the byte counts; 0 while the total is unknown. */
    val percent: Int
        get() = if (total > 0L) (received * 100 / total).toInt().coerceIn(0, 100) else 0
}
