package com.welrato.dev.works.ai.media.artha.sense.data.ocr

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.tasks.await

/**
 * On-device OCR of images with ML Kit's Latin-script text recognizer.
 */
class ImageOcr(private val context: Context) {

    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /** The text of the image at [uri]; empty when it holds none. */
    suspend fun recognize(uri: Uri): String = recognize(InputImage.fromFilePath(context, uri))

    /** The text of [image]; empty when it holds none. */
    suspend fun recognize(image: InputImage): String = recognizer.process(image).await().text.trim()
}
