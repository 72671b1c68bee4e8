/*
 * Stores onboarding completion and theme mode in a Preferences DataStore and exposes each as a
 * Flow with a default when unset (false and ThemeMode.SYSTEM). The suspend setters edit the same
 * store, so both flows emit the new value after each write.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "artha_sense_prefs")

class AppPreferences(
    context: Context,
) {
    private val store: DataStore<Preferences> = context.applicationContext.dataStore

    val onboardingComplete: Flow<Boolean> = store.data.map { it[KEY_ONBOARDING] ?: false }

    // Any string given to setThemeMode comes back unchanged, since values are not checked against
    // the ThemeMode constants.
    val themeMode: Flow<String> = store.data.map { it[KEY_THEME] ?: ThemeMode.SYSTEM }

    suspend fun setOnboardingComplete(value: Boolean) {
        store.edit { it[KEY_ONBOARDING] = value }
    }

    suspend fun setThemeMode(value: String) {
        store.edit { it[KEY_THEME] = value }
    }

    private companion object {
        val KEY_ONBOARDING = booleanPreferencesKey("onboarding_complete")
        val KEY_THEME = stringPreferencesKey("theme_mode")
    }
}
