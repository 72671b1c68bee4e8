/*
 * Pairs a name with rows, each row a list of strings.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.office

data class SheetData(val name: String, val rows: List<List<String>>)
