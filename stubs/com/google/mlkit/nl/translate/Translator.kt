// A stand-in for ML Kit's Translator: the "model" of a language pair is the apertium pair installed on
// the machine; translation hands the text on to Debian's `apertium`. Its Tasks are the real ones of
// play-services-tasks, run on a background thread.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class Translator internal constructor(private val options: TranslatorOptions) {

    private val mode = Apertium.mode(options.sourceLanguage, options.targetLanguage)

    /** Succeeds when the apertium pair is installed; fails otherwise (nothing can be downloaded here). */
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.call(executor) {
        val installed = Apertium.installedPairs()
            .contains(options.sourceLanguage to options.targetLanguage)
        if (!installed) {
            val from = Locale(options.sourceLanguage).getDisplayLanguage(Locale.ENGLISH)
            val to = Locale(options.targetLanguage).getDisplayLanguage(Locale.ENGLISH)
            throw IllegalStateException("No $from → $to translation model is installed.")
        }
        null
    }

    /** The apertium translation of [text], without the marks of unknown words. */
    fun translate(text: String): Task<String> = Tasks.call(executor) { Apertium.run(text, "-u", mode).trim() }

    /** Nothing to release: each translation runs its own apertium process. */
    fun close() {}

    private companion object {
        val executor: Executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    }
}
