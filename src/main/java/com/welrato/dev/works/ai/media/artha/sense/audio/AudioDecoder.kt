/*
 * Decodes the first audio track of a file to mono float PCM at 16 kHz and delivers it in 30 s
 * windows. streamWindows pulls compressed samples from the extractor into the codec. It turns each
 * decoded output buffer into mono with downmix, then resamples it. Each resampled sample goes into
 * a reused window array, which is copied out whenever it fills. Sample rate, channel count,
 * encoding and the Resampler are replaced whenever the codec reports a new output format. The
 * codec and extractor are released in finally, whether decoding ends normally or throws.
 */
package com.welrato.dev.works.ai.media.artha.sense.audio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes the audio track of a media file (audio or video) with [MediaExtractor] and
 * [MediaCodec] to 16 kHz mono float PCM, down-mixing and resampling as needed, and hands it on
 * in Whisper-sized windows of 30 s.
 */
object AudioDecoder {

    /**
     * Output rate that every window is resampled to.
     */
    private const val TARGET_RATE = 16000
    /**
     * 30 * 16000 = 480,000 samples per full window.
     */
    private const val WINDOW_SAMPLES = 30 * TARGET_RATE
    /**
     * 10 ms timeout on each dequeue call, so one loop pass never blocks long and the loop keeps
     * alternating between feeding input and draining output.
     */
    private const val TIMEOUT_US = 10_000L

    /**
     * Decodes [uri] and calls [onWindow] with each full 30 s window, then with the shorter rest;
     * [onProgress] gets 0..100 by the decoded time over the track's duration, and 100 at the end.
     * Blocks until the whole track is decoded.
     */
    fun streamWindows(
        context: Context,
        uri: Uri,
        onWindow: (FloatArray) -> Unit,
        onProgress: (Int) -> Unit,
    ) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            // The first track whose MIME type starts with "audio/" wins, so a video track ahead of
            // it is skipped.
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalArgumentException("This file has no audio track.")
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            // Stays 0 when the track reports no duration; progress is then only reported as 100 at
            // the end.
            val durationUs =
                if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L

            val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            // Stored before configure and start so that finally still releases the codec if either
            // of them throws.
            codec = decoder
            decoder.configure(format, null, null, 0)
            decoder.start()

            // These start from the track format and are replaced on INFO_OUTPUT_FORMAT_CHANGED;
            // 16-bit PCM is assumed until the output format says float.
            var sourceRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var floatPcm = false
            var resampler = Resampler(sourceRate, TARGET_RATE)

            val window = FloatArray(WINDOW_SAMPLES)
            var filled = 0
            val emit: (Float) -> Unit = { sample ->
                window[filled++] = sample
                if (filled == WINDOW_SAMPLES) {
                    // Copied because the same array is overwritten by the next samples. Example:
                    // 75 s of audio is 1,200,000 samples, which gives two full windows here and a
                    // 240,000-sample rest after the loop.
                    onWindow(window.copyOf())
                    filled = 0
                }
            }

            // Decoded time in microseconds at the source rate; lastPercent starts at -1 so the
            // first percent computed is always reported.
            var decodedUs = 0.0
            var lastPercent = -1
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                if (!inputDone) {
                    val inIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        // Returns a negative size when the track has no more samples.
                        val size = extractor.readSampleData(decoder.getInputBuffer(inIndex)!!, 0)
                        if (size < 0) {
                            // An empty buffer flagged END_OF_STREAM, so the decoder drains and
                            // eventually flags its last output buffer.
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                // Resampling restarts with a fresh Resampler at input index 0 whenever the output
                // format changes.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val out = decoder.outputFormat
                    sourceRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    floatPcm = out.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        out.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    resampler = Resampler(sourceRate, TARGET_RATE)
                } else if (outIndex >= 0) {
                    val buffer = decoder.getOutputBuffer(outIndex)!!
                    // Limits the buffer to the bytes this output holds, so downmix reads only
                    // valid samples.
                    buffer.position(info.offset)
                    buffer.limit(info.offset + info.size)
                    val mono = downmix(buffer.order(ByteOrder.nativeOrder()), channels, floatPcm)
                    // Returned to the codec before resampling, since downmix has already read the
                    // samples out into the mono array.
                    decoder.releaseOutputBuffer(outIndex, false)
                    resampler.process(mono, emit)

                    // Example: 1024 mono frames at 44,100 Hz add about 23,220 µs.
                    decodedUs += mono.size * 1_000_000.0 / sourceRate
                    if (durationUs > 0) {
                        // Capped at 99 so that 100 is sent only after the loop has ended.
                        val percent = (decodedUs * 100 / durationUs).toInt().coerceIn(0, 99)
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress(percent)
                        }
                    }
                    // Checked after this buffer's samples are used, so the final buffer's audio is
                    // not lost.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                }
            }
            // Sends the partial last window trimmed to its length; nothing is sent when the audio
            // ends exactly on a window boundary.
            if (filled > 0) onWindow(window.copyOf(filled))
            onProgress(100)
        } finally {
            // stop can throw if the codec never started, so it is wrapped and release still runs.
            codec?.let { runCatching { it.stop() }; it.release() }
            extractor.release()
        }
    }

    /** Averages the [channels] of 16-bit or float PCM in [buffer] into mono floats. */
    private fun downmix(buffer: ByteBuffer, channels: Int, floatPcm: Boolean): FloatArray {
        if (floatPcm) {
            val floats = buffer.asFloatBuffer()
            // Frame count is the floats between position and limit divided by channels; 2048
            // stereo floats give 1024 mono samples.
            return FloatArray(floats.remaining() / channels) { frame ->
                var sum = 0f
                for (c in 0 until channels) sum += floats.get(frame * channels + c)
                sum / channels
            }
        }
        val shorts = buffer.asShortBuffer()
        return FloatArray(shorts.remaining() / channels) { frame ->
            var sum = 0f
            for (c in 0 until channels) sum += shorts.get(frame * channels + c)
            // Dividing by 32768 maps 16-bit values onto about -1..1; two channels of 32767 give
            // 32767/32768 ≈ 0.99997.
            sum / channels / 32768f
        }
    }

    /**
     * Linear-interpolation resampler that keeps its place across blocks: output sample k sits at
     * input position k * inRate / outRate.
     */
    private class Resampler(inRate: Int, outRate: Int) {
        /**
         * Input samples per output sample; 44,100 → 16,000 gives 2.75625.
         */
        private val step = inRate.toDouble() / outRate
        private var produced = 0L    // output samples so far
        private var base = 0L        // input index of the current block's first sample
        private var previous = 0f    // the sample just before the current block

        fun process(input: FloatArray, emit: (Float) -> Unit) {
            // An empty block changes nothing; input.last() would throw on it.
            if (input.isEmpty()) return
            val end = base + input.size
            while (true) {
                val position = produced * step
                val i = position.toLong()
                // An output needs both neighbours i and i+1, so it waits for the next block when i
                // + 1 is not in this block.
                if (i + 1 >= end) break
                // With step below 1, a position can fall between the previous block's last sample
                // and this block's first. Example: step 0.5, first block of 3 samples: k = 4 gives
                // position 2.0, which breaks. In the next block, base = 3, so a = previous and b =
                // input[0].
                val a = if (i < base) previous else input[(i - base).toInt()]
                val b = input[(i + 1 - base).toInt()]
                val frac = (position - i).toFloat()
                emit(a + (b - a) * frac)
                produced++
            }
            previous = input.last()
            base = end
        }
    }
}
