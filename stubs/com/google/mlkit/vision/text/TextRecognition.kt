// A stand-in for ML Kit's text recognition entry point: gives the recognizer stand-in, which hands
// images on to Debian's `tesseract`.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
