/*
 * Library filter chips, each pairing a label with the source types it matches; Pdf also covers
 * Doc, and Text also covers Xml and Link, while three chips carry null.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.library

import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType

internal enum class LibraryFilter(val label: String, val types: Set<SourceType>?) {
    All("All", null),
    Summarized("Summary", null),
    Translated("Translated", null),
    Audio("Audio", setOf(SourceType.Audio)),
    Pdf("PDF", setOf(SourceType.Pdf, SourceType.Doc)),
    Image("Image", setOf(SourceType.Image)),
    Video("Video", setOf(SourceType.Video)),
    Text("Text", setOf(SourceType.Text, SourceType.Xml, SourceType.Link)),
}
