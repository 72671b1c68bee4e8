package com.welrato.dev.works.ai.media.artha.sense.domain.link

import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType

/**
 * Classifies a URL. Priority when a URL matches several buckets:
 * platform-blocked host → recognized direct-file extension → downloadable article URL.
 */
object LinkClassifier {

    fun classify(rawUrl: String): LinkKind {
        val input = rawUrl.trim()
        if (input.isEmpty()) return LinkKind.Invalid
        val withScheme = if (input.contains("://")) input else "https://$input"
        val host = hostOf(withScheme) ?: return LinkKind.Invalid
        if (!withScheme.startsWith("http://", ignoreCase = true) && !withScheme.startsWith("https://", ignoreCase = true)) {
            return LinkKind.Invalid
        }

        // The leading dot in the suffix test means "m.youtube.com" maps to YouTube but
        // "notyoutube.com" does not.
        blockedNameFor(host)?.let { return LinkKind.Blocked(it) }

        // Extensions not listed in FILE_TYPES, such as html, fall through to Article.
        extensionOf(withScheme)?.let { ext -> FILE_TYPES[ext]?.let { return LinkKind.DirectFile(it) } }

        return LinkKind.Article
    }

    private fun blockedNameFor(host: String): String? =
        BLOCKED.entries.firstOrNull { (domain, _) -> host == domain || host.endsWith(".$domain") }?.value

    private fun hostOf(url: String): String? {
        val afterScheme = url.substringAfter("://", "")
        if (afterScheme.isEmpty()) return null
        val authority = afterScheme.substringBefore('/').substringBefore('?').substringBefore('#')
        val withoutUserInfo = authority.substringAfter('@')
        // Lowercasing lets "YouTube.com:443" reduce to "youtube.com" and match the lowercase
        // BLOCKED keys.
        val host = withoutUserInfo.substringBefore(':').lowercase()
        val stripped = host.removePrefix("www.")
        // A host with spaces ("not a link") is no host at all.
        return stripped.takeIf { it.isNotEmpty() && it.none(Char::isWhitespace) }
    }

    private fun extensionOf(url: String): String? {
        val afterScheme = url.substringAfter("://", "")
        val pathAndDown = afterScheme.substringAfter('/', "")
        val path = pathAndDown.substringBefore('?').substringBefore('#')
        val lastSegment = path.substringAfterLast('/')
        if (!lastSegment.contains('.')) return null
        val ext = lastSegment.substringAfterLast('.').lowercase()
        return ext.ifEmpty { null }
    }

    private val BLOCKED = mapOf(
        "youtube.com" to "YouTube",
        "youtu.be" to "YouTube",
        "youtube-nocookie.com" to "YouTube",
        "instagram.com" to "Instagram",
        "instagr.am" to "Instagram",
        "tiktok.com" to "TikTok",
        "facebook.com" to "Facebook",
        "fb.watch" to "Facebook",
        "fb.com" to "Facebook",
        "twitter.com" to "X (Twitter)",
        "x.com" to "X (Twitter)",
        "snapchat.com" to "Snapchat",
        "pinterest.com" to "Pinterest",
        "reddit.com" to "Reddit",
        "redd.it" to "Reddit",
        "vimeo.com" to "Vimeo",
        "dailymotion.com" to "Dailymotion",
        "dai.ly" to "Dailymotion",
        "twitch.tv" to "Twitch",
        "spotify.com" to "Spotify",
        "soundcloud.com" to "SoundCloud",
        "music.apple.com" to "Apple Music",
        "deezer.com" to "Deezer",
        "netflix.com" to "Netflix",
        "primevideo.com" to "Prime Video",
        "hotstar.com" to "Hotstar",
        "disneyplus.com" to "Disney+",
        "hulu.com" to "Hulu",
        "max.com" to "Max",
        "hbomax.com" to "Max",
    )

    private val FILE_TYPES = mapOf(
        "pdf" to SourceType.Pdf,
        "doc" to SourceType.Doc, "docx" to SourceType.Doc, "rtf" to SourceType.Doc, "odt" to SourceType.Doc,
        "txt" to SourceType.Text, "md" to SourceType.Text, "csv" to SourceType.Text,
        "xml" to SourceType.Xml, "json" to SourceType.Xml,
        "mp3" to SourceType.Audio, "m4a" to SourceType.Audio, "aac" to SourceType.Audio,
        "wav" to SourceType.Audio, "ogg" to SourceType.Audio, "opus" to SourceType.Audio,
        "flac" to SourceType.Audio,
        "mp4" to SourceType.Video, "m4v" to SourceType.Video, "mkv" to SourceType.Video,
        "mov" to SourceType.Video, "webm" to SourceType.Video, "3gp" to SourceType.Video,
    )
}
