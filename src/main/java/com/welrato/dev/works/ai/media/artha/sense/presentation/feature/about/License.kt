package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.about

/**
 * One licence entry of the About screen.
 */
internal data class License(val name: String, val license: String)
