package com.welrato.dev.works.ai.media.artha.sense.data.tts

import java.io.File

/**
 * Orders oldest-modified first; files with equal timestamps compare as equal.
 */
internal class TrimCacheComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.lastModified(), b.lastModified())
}
