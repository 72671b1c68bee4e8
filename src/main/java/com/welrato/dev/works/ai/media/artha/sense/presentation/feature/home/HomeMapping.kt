package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.home

import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryEntry
import com.welrato.dev.works.ai.media.artha.sense.domain.model.RecentSource
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceStatus
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType

/**
 * History entries are always shown as Ready, and the subtitle comes from the entry's source field.
 */
internal fun HistoryEntry.toRecentSource(): RecentSource =
    RecentSource(
        id = id.toString(),
        title = title,
        subtitle = source,
        type = sourceType(),
        status = SourceStatus.Ready,
    )

// old/unknown kind -> Text glyph, not a crash
internal fun HistoryEntry.sourceType(): SourceType =
    runCatching { SourceType.valueOf(kind) }.getOrDefault(SourceType.Text)
