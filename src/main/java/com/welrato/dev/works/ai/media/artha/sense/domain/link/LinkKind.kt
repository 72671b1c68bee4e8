package com.welrato.dev.works.ai.media.artha.sense.domain.link

import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType

/** What kind of source a URL points to. */
sealed interface LinkKind {
    /** Any other http(s) URL, treated as a web page. */
    data object Article : LinkKind

    /** A host on a known media or social platform. */
    data class Blocked(val platform: String) : LinkKind

    /** A direct file URL whose extension maps to a known [SourceType]. */
    data class DirectFile(val type: SourceType) : LinkKind

    /** Not a usable http(s) URL. */
    data object Invalid : LinkKind
}
