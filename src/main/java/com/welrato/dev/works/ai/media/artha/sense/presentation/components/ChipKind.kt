/*
 * Enumerates three chip kinds: Accent, Success and Secondary.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.components

enum class ChipKind { Accent, Success, Secondary }
