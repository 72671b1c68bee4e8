// A stand-in for ML Kit's on-device TextRecognizer: hands each image on to Debian's `tesseract`
// (English data from `tesseract-ocr-eng`, run with ProcessBuilder) and returns the text it prints,
// inside a real Task of play-services-tasks, run on a background thread.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class TextRecognizer internal constructor() {

    /** The text of [image]; the task fails with tesseract's message when it can't read the image. */
    fun process(image: InputImage): Task<Text> = Tasks.call(executor) {
        val process = ProcessBuilder("tesseract", "stdin", "stdout", "-l", "eng").start()
        process.outputStream.use { it.write(image.encoded) }
        val out = process.inputStream.bufferedReader().use { it.readText() }
        val err = process.errorStream.bufferedReader().use { it.readText() }
        if (process.waitFor() != 0) throw IllegalStateException(err.trim().ifEmpty { "tesseract failed" })
        Text(out.trim())
    }

    private companion object {
        val executor: Executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    }
}
