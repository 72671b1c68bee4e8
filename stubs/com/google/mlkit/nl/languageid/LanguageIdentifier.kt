// A stand-in for ML Kit's LanguageIdentifier: identifies the language of a text with the served package
// com.optimaize.languagedetector:language-detector (its built-in profiles); "und" when undetermined.
// Its Tasks are the real ones of play-services-tasks, run on a background thread.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.optimaize.langdetect.LanguageDetector
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class LanguageIdentifier internal constructor() {

    /** The language code of [text], or "und" when no language reaches half confidence. */
    fun identifyLanguage(text: String): Task<String> = Tasks.call(executor) {
        val found = detector.detect(text)
        if (found.isPresent) found.get().language else "und"
    }

    /** Nothing to release: the detector is shared. */
    fun close() {}

    private companion object {
        val executor: Executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }

        val detector: LanguageDetector by lazy {
            LanguageDetectorBuilder.create(NgramExtractors.standard())
                .minimalConfidence(0.5)
                .withProfiles(LanguageProfileReader().readAllBuiltIn())
                .build()
        }
    }
}
