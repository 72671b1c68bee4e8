package com.welrato.dev.works.ai.media.artha.sense.data.tts

/**
 * One selectable voice within a TTS model. The speaker id ([sid]) indexes into a
 * model's bundled voices.
 */
data class TtsVoice(
    val sid: Int,
    val name: String,
    val gender: String,
)
