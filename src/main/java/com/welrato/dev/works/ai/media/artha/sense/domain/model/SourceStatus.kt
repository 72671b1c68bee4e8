/*
 * Three states a source can be in: processing, ready, failed.
 */
package com.welrato.dev.works.ai.media.artha.sense.domain.model

enum class SourceStatus {
    Ready,
    Processing,
    Failed,
}
