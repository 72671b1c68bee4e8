// A stand-in for ML Kit's LanguageIdentification entry point: gives a LanguageIdentifier that hands the
// text on to the served package com.optimaize.languagedetector:language-detector.
package com.google.mlkit.nl.languageid

object LanguageIdentification {

    fun getClient(): LanguageIdentifier = LanguageIdentifier()
}
