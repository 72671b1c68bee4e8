package com.welrato.dev.works.ai.media.artha.sense.data.office

/** What [OfficeExtractor] reads out of a file. */
sealed interface DocContent {
    /** The file's readable text. */
    data class Text(val text: String) : DocContent

    /** The sheets of a spreadsheet, in workbook order. */
    data class Sheets(val sheets: List<SheetData>) : DocContent

    /** The file could not be read; [reason] says why ("legacy" for old binary formats). */
    data class Failed(val reason: String) : DocContent
}
