package com.welrato.dev.works.ai.media.artha.sense.presentation.navigation

/**
 * Navigation destinations and their routes.
 */
sealed class Screen(val route: String) {
    /**
     * Routes must stay distinct, because each composable() in the NavHost is keyed by one of these
     * strings.
     */
    data object Home : Screen("home")
    
    data object Library : Screen("library")
    
    data object Settings : Screen("settings")
    
    data object Import : Screen("import")
    
    data object Processing : Screen("processing")
    
    /**
     * The route is "source_viewer", not the object name, so match it through Screen.Source.route.
     */
    data object Source : Screen("source_viewer")
    
    data object Summary : Screen("summary")
    
    data object Translate : Screen("translate")
    
    data object Chat : Screen("chat")
    
    data object Models : Screen("models")
    
    data object About : Screen("about")

    /** Onboarding flow; the start destination while the boot state is onboarding. */
    data object Onboarding : Screen("onboarding")
}
