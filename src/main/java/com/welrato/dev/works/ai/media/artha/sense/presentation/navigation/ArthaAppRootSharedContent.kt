/*
 * Builds the app's root navigation graph and lets every destination read the enclosing
 * shared-transition scope through a composition local. The start route comes from the boot state,
 * and each Screen route is mapped to its content. Destinations are wired in three call styles: a
 * factory whose result is invoked with the AnimatedContentScope and back-stack entry, a
 * destination object invoked with the entry, or a composable taking the entry directly.
 */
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
    // Destinations read this scope from the local rather than as a parameter, since shared-element
    // modifiers need it.
    CompositionLocalProvider(LocalSharedTransitionScope provides this@ArthaAppRootSharedContent) {
        // The Onboarding boot state starts at "onboarding", and every other state starts at
        // "home".
        NavHost(
            navController = nav,
            startDestination = if (bootState == BootState.Onboarding) Screen.Onboarding.route else Screen.Home.route,
            enterTransition = forwardEnterTransition,
            exitTransition = forwardExitTransition,
            popEnterTransition = PopEnterTransition,
            popExitTransition = PopExitTransition
        ) {
            // `this` is the destination's AnimatedContentScope and `it` is its NavBackStackEntry.
            composable(Screen.Onboarding.route) {
                OnboardingRoute(onOnboardingComplete, nav)(this, it)
            }
            composable(Screen.Home.route) {
                HomeRouteContent(nav, chatSession)(this, it)
            }
            composable(Screen.Library.route) {
                LibraryRouteContent(nav)(this, it)
            }
            // `invoke` resolves on the destination object, with the entry as its argument.
            composable(Screen.Settings.route) {
                with(SettingsDestination(nav)) { invoke(it) }
            }
            composable(Screen.Import.route) {
                with(ImportDestination(nav)) { invoke(it) }
            }
            composable(Screen.Processing.route) {
                with(ProcessingDestination(nav)) { invoke(it) }
            }
            // Gets the same chatSession instance as Home and Summary.
            composable(Screen.Source.route) {
                SourceViewerRoute(it, nav, chatSession)
            }
            composable(Screen.Summary.route) {
                SummaryRoute(it, nav, chatSession)
            }
            composable(Screen.Translate.route) {
                TranslateRoute(it, nav)
            }
            // Unlike Home, Source and Summary, Chat receives no chatSession here.
            composable(Screen.Chat.route) {
                ChatRoute(nav)(this, it)
            }
            composable(Screen.Models.route) {
                ModelsRoute(nav)(this, it)
            }
            composable(Screen.About.route) {
                AboutRouteContent(nav)(this, it)
            }
        }
    }
}
