// A stand-in for ML Kit's Latin-script recognizer options: selects tesseract's English data
// (`tesseract-ocr-eng`) in the recognizer stand-in.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
