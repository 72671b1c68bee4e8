// A stand-in for ML Kit's TranslatorOptions: the source and target languages of a translator
// (two-letter codes from TranslateLanguage); the translator hands the text on to Debian's `apertium`.
package com.google.mlkit.nl.translate

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {

    class Builder {
        private var source = TranslateLanguage.ENGLISH
        private var target = TranslateLanguage.ENGLISH

        fun setSourceLanguage(language: String): Builder = apply { source = language }

        fun setTargetLanguage(language: String): Builder = apply { target = language }

        fun build(): TranslatorOptions = TranslatorOptions(source, target)
    }
}
