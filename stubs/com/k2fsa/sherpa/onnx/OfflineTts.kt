/*
 * A stand-in for sherpa-onnx's offline text to speech (com.k2fsa.sherpa.onnx), which is not
 * served. It has only the members that TtsEngine calls. The engine checks that the model files it
 * is given exist; generation hands the text on to Debian's `espeak-ng` and passes the samples it
 * writes back through the callback in chunks, stopping when the callback returns 0. The speaker
 * id picks an espeak-ng voice (see VOICES); espeak-ng speaks at 22050 Hz.
 */
package com.k2fsa.sherpa.onnx

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class OfflineTtsKokoroModelConfig(
    val model: String,
    val voices: String,
    val tokens: String,
    val dataDir: String,
)

class OfflineTtsModelConfig(val kokoro: OfflineTtsKokoroModelConfig, val numThreads: Int, val debug: Boolean)

class OfflineTtsConfig(val model: OfflineTtsModelConfig)

class OfflineTts(config: OfflineTtsConfig) {

    init {
        val kokoro = config.model.kokoro
        listOf(kokoro.model, kokoro.voices, kokoro.tokens).forEach {
            require(File(it).isFile) { "Model file not found: $it" }
        }
    }

    fun sampleRate(): Int = 22050

    /** Speaks [text] with voice [sid] at [speed] times the normal rate. */
    fun generateWithCallback(text: String, sid: Int, speed: Float, callback: (FloatArray) -> Int) {
        val process = ProcessBuilder(
            "espeak-ng", "--stdin", "--stdout",
            "-v", VOICES.getOrElse(sid) { VOICES[0] },
            "-s", (175 * speed).toInt().toString(),
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        process.outputStream.bufferedWriter().use { it.write(text) }
        try {
            val input = process.inputStream.buffered()
            input.readNBytes(44) // WAV header: 16-bit mono PCM follows
            while (true) {
                val bytes = input.readNBytes(CHUNK_SAMPLES * 2)
                if (bytes.size < 2) break
                val shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                val chunk = FloatArray(shorts.remaining()) { shorts.get(it) / 32768f }
                if (callback(chunk) == 0) break
            }
        } finally {
            process.destroy()
            process.waitFor()
        }
    }

    fun release() {}

    private companion object {
        const val CHUNK_SAMPLES = 4096

        /** espeak-ng voices by speaker id: US female, US male, British female, British male. */
        val VOICES = listOf(
            "en-us+f1", "en-us+f2", "en-us+f3", "en-us+f4", "en-us+f5",
            "en-us+m1", "en-us+m2",
            "en-gb+f1", "en-gb+f2",
            "en-gb+m1", "en-gb+m2",
        )
    }
}
