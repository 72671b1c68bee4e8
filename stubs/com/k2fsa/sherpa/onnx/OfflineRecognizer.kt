/*
 * A stand-in for sherpa-onnx's offline speech recognition (com.k2fsa.sherpa.onnx), which is not
 * served. It has only the members that WhisperEngine calls. The recognizer checks that the model
 * files it is given exist; decoding hands the stream's samples, as a 16-bit WAV file, on to
 * Debian's `pocketsphinx_continuous` with its US English model (package `pocketsphinx-en-us`),
 * and the result is the text that it prints. Language and task are not used: the model is
 * English only.
 */
package com.k2fsa.sherpa.onnx

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FeatureConfig(val sampleRate: Int, val featureDim: Int)

class OfflineWhisperModelConfig(
    val encoder: String,
    val decoder: String,
    val language: String,
    val task: String,
)

class OfflineModelConfig(
    val whisper: OfflineWhisperModelConfig,
    val tokens: String,
    val numThreads: Int,
    val debug: Boolean,
    val modelType: String,
)

class OfflineRecognizerConfig(val featConfig: FeatureConfig, val modelConfig: OfflineModelConfig)

class OfflineRecognizerResult(val text: String)

/** Holds the samples given to it until the recognizer decodes them. */
class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {

    init {
        val model = config.modelConfig
        listOf(model.whisper.encoder, model.whisper.decoder, model.tokens).forEach {
            require(File(it).isFile) { "Model file not found: $it" }
        }
    }

    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        val wav = File.createTempFile("sherpa-window", ".wav")
        try {
            wav.writeBytes(wavBytes(stream.samples, stream.sampleRate))
            val process = ProcessBuilder(
                "pocketsphinx_continuous",
                "-infile", wav.absolutePath,
                "-samprate", stream.sampleRate.toString(),
                "-hmm", "$MODEL_DIR/en-us",
                "-lm", "$MODEL_DIR/en-us.lm.bin",
                "-dict", "$MODEL_DIR/cmudict-en-us.dict",
                "-logfn", "/dev/null",
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = process.inputStream.bufferedReader().use { it.readText() }
            check(process.waitFor() == 0) { "pocketsphinx_continuous failed" }
            stream.text = out.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
        } finally {
            wav.delete()
        }
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.text)

    fun release() {}

    private fun wavBytes(samples: FloatArray, rate: Int): ByteArray {
        val data = samples.size * 2
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
        b.putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data)
        samples.forEach { b.putShort((it.coerceIn(-1f, 1f) * 32767).toInt().toShort()) }
        return b.array()
    }

    private companion object {
        const val MODEL_DIR = "/usr/share/pocketsphinx/model/en-us"
    }
}
