/*
 * Holds the fixed, ordered list of downloadable on-device language models, each with its file
 * name, download URL, size label, expected byte size and memory note. Callers look entries up by
 * exact id through byId, and default returns the first entry flagged as recommended. The order
 * matters, because AiModelStore.activeModel falls back to the first downloaded entry in this
 * sequence.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.ai

object AiModelCatalog {

    /**
     * MB is 1024 × 1024 = 1,048,576 bytes, so 2400L * MB gives 2,516,582,400 bytes; the Long
     * literal keeps the product from overflowing Int.
     */
    private const val MB = 1024L * 1024L

    val models: List<AiModel> = listOf(
        AiModel(
            id = "gemma4-e2b",
            displayName = "Gemma 4 E2B",
            fileName = "gemma-4-E2B-it.litertlm",
            downloadUrl = "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm?download=true",
            sizeLabel = "~2.4 GB",
            expectedSizeBytes = 2400L * MB,
            note = "100+ languages · needs ~4 GB RAM",
            recommended = true,
        ),
        AiModel(
            id = "gemma4-e4b",
            displayName = "Gemma 4 E4B",
            fileName = "gemma-4-E4B-it.litertlm",
            downloadUrl = "https://huggingface.co/litert-community/gemma-4-E4B-it-litert-lm/resolve/main/gemma-4-E4B-it.litertlm?download=true",
            sizeLabel = "~3.5 GB",
            expectedSizeBytes = 3500L * MB,
            note = "100+ languages · needs ~6 GB RAM",
            recommended = false,
        ),
        AiModel(
            id = "qwen3-0_6b",
            displayName = "Qwen3 0.6B",
            fileName = "qwen3_0_6b_mixed_int4.litertlm",
            downloadUrl = "https://huggingface.co/litert-community/Qwen3-0.6B/resolve/main/qwen3_0_6b_mixed_int4.litertlm?download=true",
            sizeLabel = "~475 MB",
            expectedSizeBytes = 497_664_000L,
            note = "100+ languages · needs ~3 GB RAM",
            recommended = false,
            lowMemory = true,
        ),
        AiModel(
            id = "qwen25-1_5b",
            displayName = "Qwen2.5 1.5B",
            fileName = "Qwen2.5-1.5B-Instruct_multi-prefill-seq_q8_ekv4096.litertlm",
            downloadUrl = "https://huggingface.co/litert-community/Qwen2.5-1.5B-Instruct/resolve/main/Qwen2.5-1.5B-Instruct_multi-prefill-seq_q8_ekv4096.litertlm?download=true",
            sizeLabel = "~1.5 GB",
            expectedSizeBytes = 1_597_931_520L,
            note = "Multilingual · needs ~6 GB RAM",
            recommended = false,
        ),
        AiModel(
            id = "smollm2-360m",
            displayName = "SmolLM2 360M",
            fileName = "SmolLM2_360M_instruct.litertlm",
            downloadUrl = "https://huggingface.co/litert-community/SmolLM2-360M-Instruct/resolve/main/SmolLM2_360M_instruct.litertlm?download=true",
            sizeLabel = "~356 MB",
            expectedSizeBytes = 373_719_040L,
            note = "English · needs ~2 GB RAM",
            recommended = false,
        ),
    )

    /**
     * Returns null for a null id or an unknown id, since find compares ids with == and no entry
     * has a null id.
     */
    fun byId(id: String?): AiModel? = models.find { it.id == id }

    /**
     * Computed on every read; first throws NoSuchElementException if no entry has recommended =
     * true, and in this list only gemma4-e2b sets it.
     */
    val default: AiModel get() = models.first { it.recommended }
}
