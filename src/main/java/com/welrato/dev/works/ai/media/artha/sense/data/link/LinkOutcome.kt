package com.welrato.dev.works.ai.media.artha.sense.data.link

import android.net.Uri
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType

/** What the app should do with a resolved link. */
sealed interface LinkOutcome {
    /** A web article that was fetched and reduced to clean text. */
    data class Article(val title: String, val text: String) : LinkOutcome

    /** A file was downloaded to a local cache Uri. */
    data class DownloadedFile(
        val uri: Uri,
        val type: SourceType,
        val fileName: String,
    ) : LinkOutcome

    /** A link from a platform that can't be imported by link. */
    data class Blocked(val platform: String) : LinkOutcome

    /** The link couldn't be fetched or read. */
    data class Failed(val reason: String) : LinkOutcome
}
