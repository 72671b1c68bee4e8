/*
 * Screen phases: options, generation in progress, finished summary, or failure.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.summary

enum class SummaryPhase { Config, Loading, Summary, Error }
