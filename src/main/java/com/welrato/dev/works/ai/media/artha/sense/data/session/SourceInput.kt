package com.welrato.dev.works.ai.media.artha.sense.data.session

import android.net.Uri
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType

/**
 * Only title and type are required; text, when given, seeds the working text.
 */
data class SourceInput(
    val title: String,
    val type: SourceType,
    val uri: Uri? = null,
    val displayName: String? = null,
    val text: String? = null,
)
