// A stand-in for ML Kit's recognized Text: only the whole recognized text, as `tesseract` printed it.
package com.google.mlkit.vision.text

class Text internal constructor(val text: String)
