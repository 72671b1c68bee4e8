/*
 * Immutable snapshot of the recent sources shown on the home screen.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.home

import com.welrato.dev.works.ai.media.artha.sense.domain.model.RecentSource

data class HomeUiState(val recents: List<RecentSource>)
