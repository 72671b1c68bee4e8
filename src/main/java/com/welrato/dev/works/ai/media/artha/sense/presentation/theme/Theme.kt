/*
 * Builds the app's Material 3 theme by choosing a color scheme from the dark-mode flag and
 * optional wallpaper-based dynamic color, then deriving the matching custom ArthaColors token set.
 * ArthaTheme is the entry point: it picks both sets under the same conditions, tints the system
 * bars to the scheme background, and provides the tokens and animation intensity through
 * composition locals around MaterialTheme. dynamicArtha runs only on the dynamic path. Content
 * reads the tokens through MaterialTheme.arthaColors.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Fixed light palette, used when dynamic color is off or unavailable; surfaceContainer and
 * surfaceContainerHigh reuse the screen and card colors, so container-based Material components
 * line up with the static ArthaColors backdrop and card.
 */
private val ArthaLightScheme = lightColorScheme(
    primary = CoralLight,
    onPrimary = Color.White,
    primaryContainer = CoralSoftBg,
    onPrimaryContainer = Color(0xFF7A3B29),
    secondary = Violet,
    onSecondary = Color.White,
    secondaryContainer = VioletSoftBg,
    onSecondaryContainer = Color(0xFF3A2E8A),
    tertiary = GreenInk,
    onTertiary = Color.White,
    tertiaryContainer = GreenSoftBg,
    onTertiaryContainer = Color(0xFF2E5A3C),

    background = LightScreen,
    onBackground = Ink,
    surface = LightCard,
    onSurface = Ink,
    surfaceVariant = LightSurfaceVar,
    onSurfaceVariant = MutedLight,
    outline = LightSep,
    outlineVariant = Color(0xFFE0DDD6),
    scrim = Color(0xFF000000),

    inverseSurface = Ink,
    inverseOnSurface = LightScreen,

    surfaceContainer = LightScreen,
    surfaceContainerHigh = LightCard,

    error = Color(0xFFB3261E),
    onError = Color.White,
)

/**
 * Dark counterpart; background and inverseOnSurface share DarkAppBottom, so inverted content is
 * drawn in the screen's own tone.
 */
private val ArthaDarkScheme = darkColorScheme(
    primary = Coral,
    onPrimary = CoralInk,
    primaryContainer = Color(0xFF3A2E27),
    onPrimaryContainer = CoralSoft,
    secondary = Clay,
    onSecondary = Cream,
    secondaryContainer = Color(0xFF2E2620),
    onSecondaryContainer = Color(0xFFC39177),
    tertiary = OkGreen,
    onTertiary = CoralInk,
    tertiaryContainer = Color(0xFF2A2E24),
    onTertiaryContainer = OkGreen,

    background = DarkAppBottom,
    onBackground = Cream,
    surface = DarkCard,
    onSurface = Cream,
    surfaceVariant = DarkCardHi,
    onSurfaceVariant = Muted,
    outline = DarkHairline,
    outlineVariant = Color(0xFF3A322B),
    scrim = Color(0xFF000000),

    inverseSurface = Cream,
    inverseOnSurface = DarkAppBottom,

    surfaceContainer = DarkCard,
    surfaceContainerHigh = DarkCardHi,

    error = WarmError,
    onError = CoralInk,
)

/**
 * Dynamic Color (Material You) — derive [ArthaColors] tokens from the matching roles.
 */
private fun dynamicArtha(scheme: ColorScheme, dark: Boolean): ArthaColors {
    // Copying from the static set keeps every ArthaColors field not listed below at its fixed
    // value, so only these tokens follow the wallpaper; textDim becomes onSurfaceVariant at 70%
    // alpha, one step fainter than textMuted.
    val base = if (dark) DarkArthaColors else LightArthaColors
    return base.copy(
        card = scheme.surface,
        backdropBottom = scheme.background,
        backdropTop = scheme.surfaceVariant,
        hairline = scheme.outlineVariant,
        accent = scheme.primary,
        secondary = scheme.tertiary,
        accentInk = scheme.onPrimary,
        accentSoft = scheme.secondary,
        textMuted = scheme.onSurfaceVariant,
        textDim = scheme.onSurfaceVariant.copy(alpha = 0.7f),
        chipAccentBg = scheme.primaryContainer,
        chipSecondaryBg = scheme.secondaryContainer,
    )
}

@Composable
fun ArthaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    animationIntensity: AnimationIntensity = AnimationIntensity.HIGH,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Dynamic color needs both the flag and API 31 (S) or later; on older devices a true flag
    // falls back to the static schemes.
    val colors: ColorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        darkTheme -> ArthaDarkScheme
        else -> ArthaLightScheme
    }
    // Uses the same condition as colors so both sets come from one source, e.g. dynamic on at API
    // 30 with darkTheme gives ArthaDarkScheme paired with DarkArthaColors.
    val arthaColors: ArthaColors = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> dynamicArtha(colors, darkTheme)
        darkTheme -> DarkArthaColors
        else -> LightArthaColors
    }
    // Tint the system bars with the background and match their icon contrast
    val view = LocalView.current
    // Skipped in edit mode, where the view's context may not be an Activity and the cast below
    // could fail.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so bar colors follow theme switches.
        SideEffect {
            val window = (view.context as Activity).window
            val bg = colors.background.toArgb()
            window.statusBarColor = bg
            window.navigationBarColor = bg
            WindowCompat.getInsetsController(window, view).apply {
                // Light appearance means dark icons, giving contrast against the light background
                // in the light theme.
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }
    // Custom locals wrap MaterialTheme so content sees the tokens and the Material scheme
    // together.
    CompositionLocalProvider(
        LocalArthaColors provides arthaColors,
        LocalAnimationIntensity provides animationIntensity,
    ) {
        MaterialTheme(
            colorScheme = colors,
            shapes = ArthaShapes,
            typography = arthaTypography,
            content = content,
        )
    }
}

// Convenience accessor for the current ArthaColors — MaterialTheme.arthaColors
val MaterialTheme.arthaColors: ArthaColors
    /**
     * The getter is composable because it reads a CompositionLocal; it returns whatever the
     * nearest provider supplies.
     */
    @Composable get() = LocalArthaColors.current
