package com.welrato.dev.works.ai.media.artha.sense.data.download

/** Which catalog a download belongs to: language model, Whisper or voice. */
enum class DlKind { Llm, Whisper, Voice }
