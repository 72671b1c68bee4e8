package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.about

/**
 * Private, so only code in this file can create or read it.
 */
private data class License(val name: String, val license: String)
