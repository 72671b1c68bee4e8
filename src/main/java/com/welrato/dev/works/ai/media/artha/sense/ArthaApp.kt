/*
 * Prepares process-wide services once per app process: PDFBox's Android resource loader is
 * initialised first, then Koin starts with the application context and the arthaModules
 * definitions.
 */
package com.welrato.dev.works.ai.media.artha.sense

import android.app.Application
import com.welrato.dev.works.ai.media.artha.sense.di.arthaModules
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

/**
 * Application entry point. Initializes the PDFBox Android resource loader and boots Koin.
 */
class ArthaApp : Application() {

    override fun onCreate() {
        super.onCreate()
        PDFBoxResourceLoader.init(this)
        startKoin {
            // Only error-level Koin log messages are emitted.
            androidLogger(Level.ERROR)
            androidContext(this@ArthaApp)
            modules(arthaModules)
        }
    }
}
