/*
 * Lifecycle of one processing step: waiting, running, finished.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.processing

enum class StepStatus { Pending, Active, Done }
