package com.welrato.dev.works.ai.media.artha.sense.data.tts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * One playback: boots the model, splits text into segments, then streams each segment.
 * A producer pushes chunks (from the cache file if present, otherwise from the engine's
 * generation callback) while the consumer writes them to the AudioTrack. Each freshly
 * generated segment is written to a cache file so its replay needs no generation.
 */
internal class SpeakSession(
    private val text: String,
    private val engine: TtsEngine,
    private val model: TtsModel,
    private val startSegment: Int,
    private val onProgress: (segment: Int, total: Int) -> Unit,
    private val sid: Int,
    private val speed: Float,
) {
    suspend fun speak() {
        val clean = text.trim()
        if (clean.isEmpty()) return
        engine.ensureLoaded(model)
        val tts = engine.tts ?: return
        engine.stop()
        // Cleared after stop() so this session does not start cancelled.
        engine.cancelled = false
        // Falls back to 24000 Hz when sampleRate() throws or reports zero or a negative rate.
        val sampleRate = runCatching { tts.sampleRate() }.getOrDefault(24000).takeIf { it > 0 } ?: 24000
        val track = engine.buildTrack(sampleRate).also { engine.track = it; it.play() }
        val segments = engine.segmentsFor(clean)
        val total = segments.size
        // With no segments, total is 0, start becomes 0 and the producer loop never runs.
        val start = startSegment.coerceIn(0, (total - 1).coerceAtLeast(0))
        // Bounded channel gives backpressure when the player falls behind.
        val channel = Channel<TtsEngine.IndexedChunk>(capacity = 24)

        try {
            coroutineScope {
                val consumer = launch(Dispatchers.IO) {
                    var frames = 0
                    var lastSegmentReported = -1
                    for (chunk in channel) {
                        // Progress fires once per segment, when its first chunk reaches the
                        // player.
                        if (chunk.index != lastSegmentReported) {
                            lastSegmentReported = chunk.index
                            onProgress(chunk.index, total)
                        }
                        // After cancellation the channel is still drained without writing, so a
                        // blocked producer can finish.
                        if (!engine.cancelled) { engine.writeChunk(track, chunk.samples); frames += chunk.samples.size }
                    }
                    // Draining happens only after an uncancelled run; frames is the count of
                    // samples written.
                    if (!engine.cancelled) engine.drain(track, frames)
                }
                // A consumer that ends without draining (cancelled) cancels the channel, so a producer
                // blocked on the full channel returns instead of waiting forever.
                consumer.invokeOnCompletion { channel.cancel() }
                launch(Dispatchers.IO) {
                    try {
                        for (index in start until total) {
                            if (engine.cancelled) break
                            val segText = segments[index]
                            val cacheFile = engine.cacheFileFor(segText, sid, model)
                            val cached = if (cacheFile.exists()) engine.readFloats(cacheFile) else null
                            if (cached != null) {
                                var pos = 0
                                while (pos < cached.size && !engine.cancelled) {
                                    // Replays in 4096-sample slices; 10000 cached samples go out
                                    // as 4096, 4096, 1808.
                                    val end = minOf(pos + 4096, cached.size)
                                    channel.trySendBlocking(
                                        TtsEngine.IndexedChunk(index, cached.copyOfRange(pos, end))
                                    )
                                    pos = end
                                }
                            } else {
                                val collected = ArrayList<FloatArray>()
                                // Callback returns 1 to continue generation, 0 to stop it.
                                tts.generateWithCallback(segText, sid, speed) { chunk ->
                                    if (engine.cancelled) 0
                                    else {
                                        collected.add(chunk)
                                        // Blocks the generation callback while the channel is
                                        // full.
                                        channel.trySendBlocking(TtsEngine.IndexedChunk(index, chunk))
                                        if (engine.cancelled) 0 else 1
                                    }
                                }
                                // Only a segment generated to the end without cancellation is
                                // cached, never a partial one.
                                if (!engine.cancelled) engine.writeCacheAsync(cacheFile, engine.flatten(collected))
                            }
                        }
                    } finally {
                        // Closing in finally ends the consumer's loop even when generation throws.
                        channel.close()
                    }
                }
                consumer.join()
            }
        } finally {
            // Always stop playback on exit, whether it finished or failed.
            engine.stop()
        }
    }
}
