package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.library

import com.welrato.dev.works.ai.media.artha.sense.domain.model.RecentSource

/** A history entry shown in the library, with its date bucket and metadata. */
data class LibraryItem(
    val source: RecentSource,
    val bucket: LibraryBucket,
    /** Whether the entry has a non-blank summary. */
    val summarized: Boolean = false,
    /** The translated language (empty if none). */
    val translatedLang: String = "",
)
