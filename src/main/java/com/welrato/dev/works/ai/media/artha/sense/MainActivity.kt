/*
 * Hosts the whole Compose UI in one activity, driven by two flows from a shared AppViewModel.
 * themeMode picks light, dark or system-following colours. bootState both holds the splash screen
 * and tells the navigation root what to show. Onboarding completion is passed back to the view
 * model.
 */
package com.welrato.dev.works.ai.media.artha.sense

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrato.dev.works.ai.media.artha.sense.data.local.ThemeMode
import com.welrato.dev.works.ai.media.artha.sense.presentation.AppViewModel
import com.welrato.dev.works.ai.media.artha.sense.presentation.BootState
import com.welrato.dev.works.ai.media.artha.sense.presentation.navigation.ArthaAppRoot
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaTheme
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Single-Activity Compose host with theme-mode driven theming. The splash screen stays visible
 * while [AppViewModel] reports that the boot is still loading.
 */
class MainActivity : ComponentActivity() {

    /**
     * Koin resolves this lazily, and the splash condition and the composition read the same
     * instance.
     */
    private val appViewModel: AppViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install the platform splash API *before* super.onCreate() and keep it on screen
        // while the boot is still loading.
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        // The splash API checks this repeatedly, reading the flow's current value directly, and
        // dismisses the splash once bootState leaves Loading.
        splash.setKeepOnScreenCondition { appViewModel.bootState.value == BootState.Loading }

        enableEdgeToEdge()
        setContent {
            val mode by appViewModel.themeMode.collectAsStateWithLifecycle()
            // Any mode other than LIGHT or DARK, including DYNAMIC, follows the system setting.
            // For example, DYNAMIC on a dark-mode device gives darkTheme true plus dynamic
            // colours.
            val darkTheme = when (mode) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                else -> isSystemInDarkTheme()
            }
            ArthaTheme(darkTheme = darkTheme, dynamicColor = mode == ThemeMode.DYNAMIC) {
                val boot by appViewModel.bootState.collectAsStateWithLifecycle()
                ArthaAppRoot(
                    bootState = boot,
                    onOnboardingComplete = appViewModel::completeOnboarding,
                )
            }
        }
    }
}
