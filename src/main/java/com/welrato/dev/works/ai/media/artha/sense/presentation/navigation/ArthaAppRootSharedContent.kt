package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.welrato.dev.works.ai.media.artha.sense.data.chat.ChatSession
import com.welrato.dev.works.ai.media.artha.sense.presentation.BootState

/**
 * Provides [LocalSharedTransitionScope] to the root NavHost and all of its destinations.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun SharedTransitionScope.ArthaAppRootSharedContent(
    nav: NavHostController,
    bootState: BootState,
    onOnboardingComplete: () -> Unit,
    chatSession: ChatSession,
) {
    // Wrapping the whole NavHost lets every destination inside it read this receiver scope through
    // LocalSharedTransitionScope; a destination composed outside this provider would not see it.
    CompositionLocalProvider(LocalSharedTransitionScope provides this@ArthaAppRootSharedContent) {
        // The start route comes from bootState: only BootState.Onboarding starts at onboarding,
        // and every other state starts at Home. The four transitions apply to all destinations,
        // since no composable overrides them.
        NavHost(
            navController = nav,
            startDestination = if (bootState == BootState.Onboarding) Screen.Onboarding.route else Screen.Home.route,
            enterTransition = arthaAppRootEnterTransition,
            exitTransition = arthaAppRootExitTransition,
            popEnterTransition = arthaAppRootPopEnterTransition,
            popExitTransition = arthaAppRootPopExitTransition
        ) {
            // Only this destination receives onOnboardingComplete.
            composable(Screen.Onboarding.route) {
                arthaAppRootOnboardingContent(onOnboardingComplete, nav)
            }
            // Home, Source and Summary are all handed the same chatSession passed into this
            // function.
            composable(Screen.Home.route) {
                arthaAppRootHomeContent(nav, chatSession)
            }
            composable(Screen.Library.route) {
                arthaAppRootLibraryContent(nav)
            }
            composable(Screen.Settings.route) {
                arthaAppRootSettingsContent(nav)
            }
            composable(Screen.Import.route) {
                arthaAppRootImportContent(nav)
            }
            composable(Screen.Processing.route) {
                arthaAppRootProcessingContent(nav)
            }
            composable(Screen.Source.route) {
                arthaAppRootSourceContent(nav, chatSession)
            }
            composable(Screen.Summary.route) {
                arthaAppRootSummaryContent(nav, chatSession)
            }
            composable(Screen.Translate.route) {
                arthaAppRootTranslateContent(nav)
            }
            composable(Screen.Chat.route) {
                arthaAppRootChatContent(nav)
            }
            composable(Screen.Models.route) {
                arthaAppRootModelsContent(nav)
            }
            composable(Screen.About.route) {
                arthaAppRootAboutContent(nav)
            }
        }
    }
}
