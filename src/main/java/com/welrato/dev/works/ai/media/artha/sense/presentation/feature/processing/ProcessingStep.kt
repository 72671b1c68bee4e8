/*
 * One processing step, which starts as Pending with an empty detail unless told otherwise.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.processing

data class ProcessingStep(
    val id: String,
    val label: String,
    val status: StepStatus = StepStatus.Pending,
    val detail: String = "",
)
