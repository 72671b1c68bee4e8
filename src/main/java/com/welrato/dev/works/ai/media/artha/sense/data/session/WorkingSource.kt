/*
 * Immutable record that SourceSession holds and replaces through copy whenever text, summary or
 * status changes.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.session

import android.net.Uri
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceStatus
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType

/**
 * Defaults give empty text and summary and Processing status.
 */
data class WorkingSource(
    val id: Long,
    val title: String,
    val type: SourceType,
    val uri: Uri?,
    val fileName: String?,
    val text: String = "",
    val summary: String = "",
    val status: SourceStatus = SourceStatus.Processing,
)
