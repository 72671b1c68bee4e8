/*
 * Wires the app's dependencies with Koin. dataModule registers shared services and preferences as
 * singletons, most built from the Android context. viewModelModule builds the screen ViewModels,
 * which take those services through get(). arthaModules lists both modules so they can be handed
 * to Koin together.
 */
package com.welrato.dev.works.ai.media.artha.sense.di

import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiPrefs
import com.welrato.dev.works.ai.media.artha.sense.data.chat.ChatSession
import com.welrato.dev.works.ai.media.artha.sense.data.download.DownloadCenter
import com.welrato.dev.works.ai.media.artha.sense.data.link.LinkFetcher
import com.welrato.dev.works.ai.media.artha.sense.data.local.AppPreferences
import com.welrato.dev.works.ai.media.artha.sense.data.ocr.ImageOcr
import com.welrato.dev.works.ai.media.artha.sense.data.office.DocumentTextExtractor
import com.welrato.dev.works.ai.media.artha.sense.data.session.SourceSession
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsController
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsEngine
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsPrefs
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.WhisperPrefs
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.WhisperRepository
import com.welrato.dev.works.ai.media.artha.sense.presentation.AppViewModel
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.chat.ChatViewModel
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.home.HomeViewModel
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.importer.ImportViewModel
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.library.LibraryViewModel
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.models.ModelManagerViewModel
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.processing.ProcessingViewModel
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.settings.SettingsViewModel
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.source.SourceViewerViewModel
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.summary.SummaryViewModel
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.translate.TranslateViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.androidx.viewmodel.dsl.viewModelOf
import org.koin.dsl.module

/** Shared repositories / services. */
val dataModule = module {
    // Each single is created on its first request and reused for the life of the Koin container.
    // androidContext() needs a context registered when Koin starts; without one, resolving this
    // definition fails.
    single { AppPreferences(androidContext()) }
    // This takes no arguments. As a single, every consumer gets the same instance, so whatever it
    // holds is shared across screens.
    single { SourceSession() }
    single { ChatSession() }
    // On-device speech-to-text (Whisper), shared as a singleton.
    single { WhisperRepository(androidContext()) }
    single { WhisperPrefs(androidContext()) }
    single { AiPrefs(androidContext()) }
    // On-device OCR for images.
    single { ImageOcr(androidContext()) }
    // Document text extraction, backed by the OCR singleton.
    single { DocumentTextExtractor(androidContext(), get()) }
    // Fetches web links into a source for import.
    single { LinkFetcher(androidContext()) }
    // Downloads of generated files.
    single { DownloadCenter(androidContext()) }
    // Text-to-speech — the low-level engine + its prefs, plus the controller
    // built on both.
    single { TtsEngine(androidContext()) }
    single { TtsPrefs(androidContext()) }
    // Both get() calls are matched by parameter type, so declaration order in this module doesn't
    // matter. Lookups happen when the controller is first requested.
    single { TtsController(get(), get()) }
}

/** ViewModels. */
val viewModelModule = module {
    // viewModelOf resolves every constructor parameter through the constructor reference. The
    // blocks below pass androidContext() explicitly. Each definition gives one instance per
    // ViewModelStoreOwner.
    viewModelOf(::AppViewModel)
    viewModel { SettingsViewModel(androidContext(), get()) }
    viewModel { HomeViewModel(androidContext(), get()) }
    viewModel { LibraryViewModel(androidContext(), get()) }
    viewModel { ImportViewModel(androidContext(), get(), get()) }
    // The four get() calls are each matched by declared parameter type. A type with no definition
    // fails only when this ViewModel is first requested.
    viewModel { ProcessingViewModel(androidContext(), get(), get(), get(), get()) }
    // This is the only ViewModel here built without the Android context.
    viewModel { SourceViewerViewModel(get()) }
    viewModel { SummaryViewModel(androidContext(), get()) }
    viewModel { TranslateViewModel(androidContext(), get()) }
    viewModel { ChatViewModel(androidContext(), get(), get()) }
    viewModel { ModelManagerViewModel(androidContext(), get()) }
}

/**
 * viewModelModule declares no services of its own, so its get() calls depend on another loaded
 * module such as dataModule.
 */
val arthaModules = listOf(dataModule, viewModelModule)
