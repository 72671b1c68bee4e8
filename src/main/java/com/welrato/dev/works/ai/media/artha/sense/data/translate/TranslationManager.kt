/*
 * Translates text on the device with ML Kit, identifying the source language when the caller gives
 * none. translate resolves source and target, opens a translator, waits for its model download,
 * then sends each piece from chunk through it in order and joins the results with single spaces.
 * chunk and flushChunk share one StringBuilder and list, packing sentences (or the words of
 * overlong sentences) into pieces sized by CHUNK_MAX. Every ML Kit client is closed in a finally
 * block once its call ends.
 */
package com.welrato.dev.works.ai.media.artha.sense.data.translate

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.Locale
import kotlinx.coroutines.tasks.await

/** On-device translation; ML Kit downloads language models on demand. */
object TranslationManager {

    data class Target(val code: String, val name: String)

    /**
     * Pairs each ML Kit language code with its English display name, using the code itself when
     * Locale gives a blank name, sorted by that name.
     */
    fun targets(): List<Target> =
        TranslateLanguage.getAllLanguages()
            .map { code -> Target(code, Locale(code).getDisplayLanguage(Locale.ENGLISH).ifBlank { code }) }
            .sortedBy { it.name }

    /** Identifies the language of [text]; null when undetermined. */
    suspend fun identify(text: String): String? {
        val client = LanguageIdentification.getClient()
        return try {
            // Only the first IDENTIFY_SAMPLE characters are examined, and "und" from ML Kit means
            // no language was determined.
            val code = client.identifyLanguage(text.take(IDENTIFY_SAMPLE)).await()
            if (code == "und") null else code
        } finally {
            client.close()
        }
    }

    /**
     * Translates [text] into [targetTag]. When [sourceTag] is null the language is identified first.
     * Long inputs are split into chunks on sentence/word boundaries.
     */
    suspend fun translate(text: String, sourceTag: String?, targetTag: String): String {
        if (text.isBlank()) return ""
        // Source falls back from the given tag to the identified language and then to "en".
        val source = sourceTag ?: identify(text) ?: "en"
        // Matching languages return the input unchanged, skipping model download and chunking.
        if (source.equals(targetTag, ignoreCase = true)) return text

        // An unrecognised source tag is read as English, while an unrecognised target throws.
        val sourceLang = TranslateLanguage.fromLanguageTag(source) ?: TranslateLanguage.ENGLISH
        val targetLang = TranslateLanguage.fromLanguageTag(targetTag)
            ?: throw IllegalArgumentException("Unsupported target language")

        val translator = Translation.getClient(
            TranslatorOptions.Builder()
                .setSourceLanguage(sourceLang)
                .setTargetLanguage(targetLang)
                .build()
        )
        return try {
            // Waits for the model first; translate calls need it on the device.
            translator.downloadModelIfNeeded(DownloadConditions.Builder().build()).await()
            val chunks = chunk(text)
            if (chunks.size == 1) {
                translator.translate(chunks[0]).await()
            } else {
                val out = StringBuilder()
                for (c in chunks) {
                    val t = translator.translate(c).await()
                    // Joins pieces with one space, mirroring how chunk splits on whitespace.
                    if (out.isNotEmpty()) out.append(' ')
                    out.append(t)
                }
                out.toString()
            }
        } finally {
            translator.close()
        }
    }

    /** Splits long input at sentence boundaries, falling back to word boundaries, into chunks of at most [CHUNK_MAX] characters. */
    private fun chunk(text: String): List<String> {
        var remaining = text.trim()
        if (remaining.length <= CHUNK_MAX) return listOf(remaining)
        val parts = ArrayList<String>()
        val sb = StringBuilder()
        // The lookbehind keeps the ending punctuation on its sentence and drops only the
        // whitespace after it.
        val sentences = remaining.split(Regex("(?<=[.!?。！？])\\s+"))
        for (sentence in sentences) {
            // A sentence too long for one chunk is packed word by word after the pending chunk is
            // flushed.
            if (sentence.length > CHUNK_MAX) {
                flushChunk(sb, parts)
                for (word in sentence.split(' ')) {
                    if (sb.length + word.length + 1 > CHUNK_MAX) flushChunk(sb, parts)
                    if (sb.isNotEmpty()) sb.append(' ')
                    sb.append(word)
                }
                continue
            }
            // The +1 reserves room for the joining space; with 440 buffered characters a
            // 12-character sentence gives 453 > 450, so it starts a new chunk.
            if (sb.length + sentence.length + 1 > CHUNK_MAX) flushChunk(sb, parts)
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(sentence)
        }
        flushChunk(sb, parts)
        return parts
    }

    /**
     * Ignores an empty buffer, so no empty chunk is ever added.
     */
    private fun flushChunk(sb: StringBuilder, parts: ArrayList<String>) {
        if (sb.isNotEmpty()) {
            parts.add(sb.toString())
            sb.setLength(0)
        }
    }

    private const val CHUNK_MAX = 450
    private const val IDENTIFY_SAMPLE = 4000
}
