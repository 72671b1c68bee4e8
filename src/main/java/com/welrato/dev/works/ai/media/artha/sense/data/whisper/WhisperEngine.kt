package com.welrato.dev.works.ai.media.artha.sense.data.whisper

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineStream
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig

/**
 * Thin wrapper around sherpa-onnx's offline (non-streaming) Whisper
 * recognizer. Audio is fed in as 16 kHz mono PCM, one window at a time.
 */
class WhisperEngine(
    encoderPath: String,
    decoderPath: String,
    tokensPath: String,
    language: String = "",
    translate: Boolean = false,
    numThreads: Int = 4,
) {
    private val recognizer: OfflineRecognizer

    init {
        // Both the 16000 here and the rate passed to acceptWaveform must stay in step, so callers
        // must supply 16 kHz audio.
        val config = OfflineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
            modelConfig = OfflineModelConfig(
                whisper = OfflineWhisperModelConfig(
                    encoder = encoderPath,
                    decoder = decoderPath,
                    language = language,
                    task = if (translate) "translate" else "transcribe",
                ),
                tokens = tokensPath,
                numThreads = numThreads,
                debug = false,
                modelType = "whisper",
            ),
        )
        recognizer = OfflineRecognizer(config = config)
    }

    /**
     * Transcribes one window of 16 kHz mono PCM with a single decode and
     * returns the trimmed text; an empty window yields an empty string.
     */
    fun transcribeWindow(window: FloatArray): String {
        if (window.isEmpty()) return ""
        // A new stream for each window means no decoder state carries over from one window to the
        // next.
        val stream: OfflineStream = recognizer.createStream()
        try {
            stream.acceptWaveform(window, sampleRate = 16000)
            recognizer.decode(stream)
            return recognizer.getResult(stream).text.trim()
        } finally {
            // Released in finally so a failed decode still frees the native stream.
            stream.release()
        }
    }

    /**
     * Frees the native recognizer. The engine must not be used after this.
     */
    fun close() {
        recognizer.release()
    }
}
