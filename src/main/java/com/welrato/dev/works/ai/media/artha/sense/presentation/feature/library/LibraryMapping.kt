/*
 * Turns saved history entries into library models: bucketFor places a timestamp by day, and the
 * mappers parse the stored kind and build the display record.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.library

import com.welrato.dev.works.ai.media.artha.sense.data.history.HistoryEntry
import com.welrato.dev.works.ai.media.artha.sense.domain.model.RecentSource
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceStatus
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType

import java.util.Calendar

/**
 * Buckets relative to local midnight of now, so timestamps later than now still count as Today.
 */
internal fun bucketFor(createdAt: Long, now: Long): LibraryBucket {
    val cal = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    val startOfToday = cal.timeInMillis
    return when {
        createdAt >= startOfToday -> LibraryBucket.Today
        // With now on a Wednesday afternoon, anything from the previous Wednesday 00:00 on is
        // ThisWeek.
        createdAt >= startOfToday - 7 * 24 * 60 * 60 * 1000L -> LibraryBucket.ThisWeek
        else -> LibraryBucket.Earlier
    }
}

// ── Mapping ──────────────────────────────────────────────────────────────────

internal fun HistoryEntry.sourceType(): SourceType =
    runCatching { SourceType.valueOf(kind) }.getOrDefault(SourceType.Text)

/**
 * Every mapped entry shows as Ready, and unknown kinds become Text.
 */
internal fun HistoryEntry.toRecentSource() = RecentSource(
    id = id.toString(), title = title, subtitle = source, type = sourceType(),
    status = SourceStatus.Ready,
)
