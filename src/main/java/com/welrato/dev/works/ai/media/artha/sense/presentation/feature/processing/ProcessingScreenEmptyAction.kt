/*
 * Singleton no-op callback for any parameter that needs a () -> Unit.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.processing

private object ProcessingScreenEmptyAction : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing
    }
}
