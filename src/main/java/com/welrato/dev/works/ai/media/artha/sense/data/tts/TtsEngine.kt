package com.welrato.dev.works.ai.media.artha.sense.data.tts

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The low-level text-to-speech engine: holds the sherpa-onnx offline TTS built from the active
 * voice model's files in [TtsModelStore], the [AudioTrack] it plays into, and a cache of generated
 * segments under `cacheDir/tts/` (one little-endian float file per segment, voice and model).
 */
class TtsEngine(private val context: Context) {

    /** One slice of samples belonging to the segment at [index]. */
    class IndexedChunk(val index: Int, val samples: FloatArray)

    private val prefs = TtsPrefs(context)

    /** The loaded offline TTS, or null until [ensureLoaded] has built one. */
    var tts: OfflineTts? = null
        private set
    private var loadedModelId: String? = null

    /** Set by [stop]; the running session stops generating and writing once it sees it. */
    @Volatile
    var cancelled: Boolean = false

    /** The track of the running session, released by [stop]. */
    @Volatile
    var track: AudioTrack? = null

    /** Cache writes run here so playback never waits for the disk. */
    private val cacheScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val cacheDir: File get() = File(context.cacheDir, "tts").apply { mkdirs() }

    private fun activeModel(): TtsModel? = TtsModelCatalog.byId(prefs.activeModelId)

    /** True when the active voice model's files are installed. */
    fun isReady(): Boolean = activeModel()?.let { TtsModelStore.isDownloaded(context, it) } == true

    /** Builds [tts] from [model]'s files, unless that model is already loaded. */
    @Synchronized
    fun ensureLoaded(model: TtsModel) {
        if (tts != null && loadedModelId == model.id) return
        tts?.release()
        val dir = TtsModelStore.modelDir(context, model)
        tts = OfflineTts(
            config = OfflineTtsConfig(
                model = OfflineTtsModelConfig(
                    kokoro = OfflineTtsKokoroModelConfig(
                        model = File(dir, "model.onnx").absolutePath,
                        voices = File(dir, "voices.bin").absolutePath,
                        tokens = File(dir, "tokens.txt").absolutePath,
                        dataDir = File(dir, "espeak-ng-data").absolutePath,
                    ),
                    numThreads = 2,
                    debug = false,
                ),
            ),
        )
        loadedModelId = model.id
    }

    /** Stops playback at once: marks the session cancelled and releases its track. */
    fun stop() {
        cancelled = true
        track?.let { t ->
            runCatching { t.pause(); t.flush(); t.stop() }
            t.release()
        }
        track = null
    }

    /** A streaming mono float track at [sampleRate]. */
    fun buildTrack(sampleRate: Int): AudioTrack {
        val minBuffer = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT,
        )
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(minBuffer * 4)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    /** Splits [text] into the segments spoken one at a time: sentences and lines. */
    fun segmentsFor(text: String): List<String> =
        text.trim().split(SEGMENT_BREAK).map { it.trim() }.filter { it.isNotEmpty() }

    fun segmentCount(text: String): Int = segmentsFor(text).size

    /** Writes [samples] to [track] as native-order float PCM, blocking until it is queued. */
    fun writeChunk(track: AudioTrack, samples: FloatArray) {
        val buffer = ByteBuffer.allocateDirect(samples.size * 4).order(ByteOrder.nativeOrder())
        buffer.asFloatBuffer().put(samples)
        track.write(buffer, buffer.remaining(), AudioTrack.WRITE_BLOCKING)
    }

    /**
     * Waits until [track] has played the [frames] written to it, the session is cancelled, or
     * the time those frames take (plus a second) has passed.
     */
    fun drain(track: AudioTrack, frames: Int) {
        val deadline = System.currentTimeMillis() + frames * 1000L / track.sampleRate + 1000L
        while (!cancelled && System.currentTimeMillis() < deadline) {
            val head = runCatching { track.playbackHeadPosition }.getOrDefault(frames)
            if (head >= frames) break
            Thread.sleep(20)
        }
    }

    /** The cache file of one segment [text] spoken with voice [sid] of [model]. */
    fun cacheFileFor(text: String, sid: Int, model: TtsModel): File =
        File(cacheDir, "${model.id}_${sid}_${keyOf(text)}.pcm")

    /** The samples of a cache file, or null when it cannot be read. */
    fun readFloats(file: File): FloatArray? = runCatching {
        val floats = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        FloatArray(floats.remaining()).also { floats.get(it) }
    }.getOrNull()

    /**
     * Writes [floats] to [file] in the background (through a temporary file, so a reader never
     * sees a partial one), then trims the cache oldest first down to [MAX_CACHE_BYTES].
     */
    fun writeCacheAsync(file: File, floats: FloatArray) {
        cacheScope.launch {
            val bytes = ByteBuffer.allocate(floats.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            bytes.asFloatBuffer().put(floats)
            val tmp = File(file.path + ".tmp")
            tmp.writeBytes(bytes.array())
            if (!tmp.renameTo(file)) tmp.delete()
            trimCache()
        }
    }

    private fun trimCache() {
        val files = cacheDir.listFiles { f -> f.name.endsWith(".pcm") }.orEmpty()
            .sortedBy { it.lastModified() }
        var total = files.sumOf { it.length() }
        for (f in files) {
            if (total <= MAX_CACHE_BYTES) break
            total -= f.length()
            f.delete()
        }
    }

    /** Joins [chunks] into one array, in order. */
    fun flatten(chunks: List<FloatArray>): FloatArray {
        val out = FloatArray(chunks.sumOf { it.size })
        var pos = 0
        for (chunk in chunks) {
            chunk.copyInto(out, pos)
            pos += chunk.size
        }
        return out
    }

    /**
     * Speaks [text] with voice [sid] of the active model, from segment [startIndex], reporting
     * each segment as it starts. Returns when playback ends or is stopped.
     */
    suspend fun speak(text: String, sid: Int, startIndex: Int = 0, onProgress: (Int, Int) -> Unit) {
        val model = activeModel() ?: return
        withContext(Dispatchers.IO) {
            SpeakSession(text, this@TtsEngine, model, startIndex, onProgress, sid, speed = 1.0f).speak()
        }
    }

    /** Deletes the cached segments of [text], for every voice and model. */
    fun clearCacheFor(text: String) {
        val keys = segmentsFor(text).map { "_${keyOf(it)}.pcm" }
        cacheDir.listFiles { f -> keys.any { f.name.endsWith(it) } }?.forEach { it.delete() }
    }

    fun clearAllCache() {
        cacheDir.listFiles()?.forEach { it.delete() }
    }

    private fun keyOf(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    private companion object {
        /** A break after a sentence's end mark, or at line breaks. */
        val SEGMENT_BREAK = Regex("(?<=[.!?])\\s+|\\n+")
        const val MAX_CACHE_BYTES = 64L * 1024 * 1024
    }
}
