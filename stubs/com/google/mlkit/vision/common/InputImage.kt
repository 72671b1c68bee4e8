// A stand-in for ML Kit's InputImage (vision-common): holds the image as encoded bytes (PNG, JPEG…)
// for the text recognizer stand-in, which hands them on to Debian's `tesseract`.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

class InputImage private constructor(internal val encoded: ByteArray) {

    companion object {
        /** The image file at [uri], read through the content resolver. */
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("Can't open $uri")
            return InputImage(bytes)
        }

        /** [bitmap] turned upright by [rotationDegrees], kept as PNG. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val upright = if (rotationDegrees == 0) bitmap else Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height,
                Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true,
            )
            val out = ByteArrayOutputStream()
            upright.compress(Bitmap.CompressFormat.PNG, 100, out)
            return InputImage(out.toByteArray())
        }
    }
}
