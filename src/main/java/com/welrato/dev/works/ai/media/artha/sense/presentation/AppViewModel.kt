/*
 * Maps stored preferences to UI state, turning onboarding completion into a boot phase and passing
 * the theme mode through.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrato.dev.works.ai.media.artha.sense.data.local.AppPreferences
import com.welrato.dev.works.ai.media.artha.sense.data.local.ThemeMode
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppViewModel(
    private val prefs: AppPreferences,
) : ViewModel() {

    /**
     * Shows Loading until the preference flow emits, then Ready or Onboarding; the upstream is
     * kept for 5 seconds after the last collector leaves.
     */
    val bootState: StateFlow<BootState> = prefs.onboardingComplete
        .map { complete ->
            if (complete) BootState.Ready else BootState.Onboarding
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), BootState.Loading)

    /**
     * Uses ThemeMode.SYSTEM until the stored value arrives.
     */
    val themeMode: StateFlow<String> = prefs.themeMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ThemeMode.SYSTEM)

    fun completeOnboarding() {
        // bootState becomes Ready only after the preference flow emits the saved value.
        viewModelScope.launch { prefs.setOnboardingComplete(true) }
    }
}
