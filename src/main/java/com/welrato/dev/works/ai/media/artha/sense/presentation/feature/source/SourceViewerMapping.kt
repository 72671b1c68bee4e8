/*
 * Turns the possibly absent working source into the viewer's display state, filling every field
 * even when nothing is loaded.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.source

import com.welrato.dev.works.ai.media.artha.sense.data.session.WorkingSource

internal fun WorkingSource?.toUiState(): SourceViewerUiState {
    val body = this?.text ?: ""
    // Blank pieces are dropped, so an empty body counts 0, and "  a b" counts 2.
    val words = body.split(Regex("\\s+")).count { it.isNotBlank() }
    // A null source gives id -1, a null type, the title "Source" and an empty label. The word
    // count uses "1 word", and otherwise the default-locale grouping, such as "0 words" or "1,234
    // words".
    return SourceViewerUiState(
        id = this?.id ?: -1L,
        type = this?.type,
        title = (this?.title ?: "").ifBlank { "Source" },
        sourceTypeLabel = (this?.type)?.name ?: "",
        wordCount = if (words == 1) "1 word" else "%,d words".format(words),
        wordCountValue = words,
        text = body,
    )
}
