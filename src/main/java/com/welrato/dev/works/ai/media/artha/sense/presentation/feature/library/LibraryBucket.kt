/*
 * Date groups for library entries, each carrying its display label.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.library

enum class LibraryBucket(val label: String) {
    Today("Today"),
    ThisWeek("This week"),
    Earlier("Earlier"),
}
