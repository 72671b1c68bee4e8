/*
 * String values for AppPreferences.themeMode, with SYSTEM used when none is stored.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.local

/** Persisted theme modes. */
object ThemeMode {
    const val SYSTEM = "system"
    const val LIGHT = "light"
    const val DARK = "dark"

    const val DYNAMIC = "dynamic"
}
