// A stand-in for ML Kit's TranslateLanguage: the languages on offer are those of the translation
// pairs that Debian's `apertium` has installed (`apertium -l`), as two-letter language codes.
package com.google.mlkit.nl.translate

import java.util.Locale

object TranslateLanguage {

    const val ENGLISH = "en"

    /** Two-letter codes of every language that an installed apertium pair translates from or into. */
    fun getAllLanguages(): List<String> =
        Apertium.installedPairs().flatMap { it.toList() }.distinct().sorted()

    /** The offered language of [languageTag], or null when no installed pair holds it. */
    fun fromLanguageTag(languageTag: String): String? =
        Locale.forLanguageTag(languageTag).language.takeIf { it in getAllLanguages() }
}
