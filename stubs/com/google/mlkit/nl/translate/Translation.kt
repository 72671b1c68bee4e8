// A stand-in for ML Kit's Translation entry point: gives a Translator that hands the text on to
// Debian's `apertium`.
package com.google.mlkit.nl.translate

object Translation {

    fun getClient(options: TranslatorOptions): Translator = Translator(options)
}
