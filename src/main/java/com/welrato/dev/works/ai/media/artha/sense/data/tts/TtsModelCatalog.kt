/*
 * Defines the fixed set of downloadable text-to-speech models, which is just the Kokoro English
 * model, and lets callers take the default or look a model up by id.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.tts

object TtsModelCatalog {
    val kokoroEn = TtsModel(
        id = "kokoro-en-v0_19",
        displayName = "Kokoro — natural voices (English)",
        url = "https://github.com/k2-fsa/sherpa-onnx/releases/download/tts-models/kokoro-en-v0_19.tar.bz2",
        archiveName = "kokoro-en-v0_19.tar.bz2",
        dirName = "kokoro-en-v0_19",
        sizeLabel = "~330 MB",
        sizeBytes = 330_000_000L,
        // Voices offered for this model, by speaker id.
        voices = listOf(
            TtsVoice(1, "Bella", "Female"),
            TtsVoice(3, "Sarah", "Female"),
            TtsVoice(2, "Nicole", "Female"),
            TtsVoice(6, "Michael", "Male"),
            TtsVoice(5, "Adam", "Male"),
            TtsVoice(7, "Emma · British", "Female"),
            TtsVoice(9, "George · British", "Male"),
            TtsVoice(10, "Lewis · British", "Male"),
        ),
    )

    /**
     * byId searches this list, so a model left out of it can never be found by id.
     */
    val models: List<TtsModel> = listOf(kokoroEn)

    /**
     * A getter, so it returns the kokoroEn instance on each read.
     */
    val default: TtsModel get() = kokoroEn

    /**
     * Returns the first model whose id matches, or null for a null or unknown id.
     */
    fun byId(id: String?): TtsModel? = models.find { it.id == id }
}
