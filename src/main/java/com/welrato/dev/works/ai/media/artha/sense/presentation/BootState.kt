package com.welrato.dev.works.ai.media.artha.sense.presentation

/** Top-level boot phase of the app. */
enum class BootState {
    /**
     * Initial value until the stored onboarding flag is read.
     */
    Loading,
    Onboarding,
    Ready,
}
