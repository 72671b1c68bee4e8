/*
 * Shows the onboarding screen. When the screen reports that it is finished, this first runs the
 * caller's completion callback and then navigates to Home.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.onboarding.OnboardingScreen

internal class OnboardingRoute(
    private val onOnboardingComplete: () -> Unit,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        OnboardingScreen(
            {
                // The caller's callback is called before the navigate call is issued.
                onOnboardingComplete()
                // Onboarding is removed from the back stack once finished.
                nav.navigate(Screen.Home.route) {
                    // Setting inclusive to true pops the Onboarding entry itself, not just the
                    // entries stacked above it.
                    popUpTo(Screen.Onboarding.route) { inclusive = true }
                }
            },
        )
    }
}
