/*
 * Defines the fixed list of selectable Whisper models, each with encoder, decoder and tokens files
 * whose names, download URLs and approximate byte sizes are all derived from the model id. The
 * default property picks the first recommended entry, and byId does an exact id lookup.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.whisper

/** The curated set of selectable Whisper models. */
object ModelCatalog {

    /**
     * One mebibyte in bytes (1,048,576), used to turn the per-file megabyte estimates into byte
     * counts.
     */
    private const val MB = 1024L * 1024L

    /**
     * For example, hf("tiny", "tiny-tokens.txt") points at the sherpa-onnx-whisper-tiny
     * repository's resolve/main path for that file.
     */
    private fun hf(model: String, file: String) =
        "https://huggingface.co/csukuangfj/sherpa-onnx-whisper-$model/resolve/main/$file"

    /**
     * For "base", the encoder becomes base-encoder.int8.onnx at 90 * MB = 94,371,840 bytes, and
     * the tokens file is always estimated at 1 MB.
     */
    private fun model(
        id: String,
        name: String,
        size: String,
        speed: String,
        recommended: Boolean,
        multilingual: Boolean,
        encMb: Long,
        decMb: Long
    ) = WhisperModel(
        id = id,
        displayName = name,
        sizeLabel = size,
        speedLabel = speed,
        recommended = recommended,
        multilingual = multilingual,
        encoder = ModelFile("$id-encoder.int8.onnx", hf(id, "$id-encoder.int8.onnx"), encMb * MB),
        decoder = ModelFile("$id-decoder.int8.onnx", hf(id, "$id-decoder.int8.onnx"), decMb * MB),
        tokens = ModelFile("$id-tokens.txt", hf(id, "$id-tokens.txt"), 1 * MB)
    )

    /**
     * The arguments are positional: id, name, size label, speed label, recommended, multilingual,
     * encoder MB, decoder MB. Only "base" is recommended, so default resolves to it.
     */
    val models: List<WhisperModel> = listOf(
        model("tiny", "Tiny (multilingual)", "~110 MB", "Fastest · ~99 languages", false, true, 45, 60),
        model("base", "Base (multilingual)", "~200 MB", "Balanced · ~99 languages · recommended", true, true, 90, 105),
        model("small", "Small (multilingual)", "~580 MB", "High accuracy · slow", false, true, 300, 270),
        model("medium", "Medium (multilingual)", "~945 MB", "Best accuracy · large download · slow · best for Telugu", false, true, 374, 571),
        model("tiny.en", "Tiny (English only)", "~75 MB", "Fastest · English only", false, false, 42, 32),
        model("base.en", "Base (English only)", "~145 MB", "Balanced · English only", false, false, 82, 62)
    )

    /** Recommended model — multilingual base. */
    val default: WhisperModel get() = models.first { it.recommended }

    /**
     * Returns null for a null id or any id that is not in the list.
     */
    fun byId(id: String?): WhisperModel? = models.firstOrNull { it.id == id }
}
