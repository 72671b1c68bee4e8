package com.welrato.dev.works.ai.media.artha.sense.domain.model

/** A source shown in a list of recent sources. */
data class RecentSource(
    val id: String,
    val title: String,
    val subtitle: String,
    val type: SourceType,
    val status: SourceStatus,
)
