package com.welrato.dev.works.ai.media.artha.sense.domain.model

/** The kind of content a source holds. */
enum class SourceType { Pdf, Doc, Image, Audio, Video, Text, Link, Xml }
