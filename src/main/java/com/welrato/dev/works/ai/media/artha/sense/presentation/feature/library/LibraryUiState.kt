/*
 * Holds the library's current list of items for the screen.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.library

data class LibraryUiState(val items: List<LibraryItem>)
