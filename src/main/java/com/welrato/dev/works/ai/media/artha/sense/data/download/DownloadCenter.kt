package com.welrato.dev.works.ai.media.artha.sense.data.download

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiDownloadState
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiModelCatalog
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiModelDownloader
import com.welrato.dev.works.ai.media.artha.sense.data.ai.AiPrefs
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsDownloadState
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsModelCatalog
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsModelDownloader
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsPrefs
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.ModelCatalog
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.ModelDownloader
import com.welrato.dev.works.ai.media.artha.sense.data.whisper.WhisperPrefs

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Single tracker for every model download (LLM / Whisper / voice). The jobs
 * run on this object's own [scope] rather than a screen's scope, and a
 * [DownloadService] is started while any download is in flight.
 *
 * Only in-flight progress is tracked here; the per-feature prefs keep the
 * active model choice. Views watch [downloads].
 */
class DownloadCenter(private val context: Context) {

    /**
     * SupervisorJob keeps one failed download from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<String, Job>()

    private val _downloads = MutableStateFlow<Map<String, DownloadStatus>>(emptyMap())
    val downloads: StateFlow<Map<String, DownloadStatus>> = _downloads.asStateFlow()

    fun isActive(id: String): Boolean = jobs[id]?.isActive == true

    fun start(kind: DlKind, id: String) {
        // A second start for a running id is ignored, while a finished or failed row is
        // overwritten and downloaded again.
        if (isActive(id)) return
        set(DownloadStatus(id = id, kind = kind, phase = DlPhase.Downloading))
        ensureService()

        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                when (kind) {
                    DlKind.Llm -> runLlm(id)
                    DlKind.Whisper -> runWhisper(id)
                    DlKind.Voice -> runVoice(id)
                }
            } catch (e: Exception) {
                // Cancellation also lands here as an exception and leaves the row alone: cancel has
                // removed it, and a new start of the same id may own it by now. Unknown ids from
                // error() end up here as Failed.
                if (e !is CancellationException) {
                    update(id) { it.copy(phase = DlPhase.Failed, message = e.message ?: "Download failed") }
                }
            } finally {
                // Runs on success, failure and cancel alike, so the job entry never outlives its
                // coroutine; an entry of a newer start of the same id stays.
                jobs.remove(id, coroutineContext.job)
                maybeStopService()
            }
        }
        // Stored before the job starts, so a download that ends at once still finds its entry.
        jobs[id] = job
        job.start()
    }

    fun cancel(id: String) {
        jobs.remove(id)?.cancel()
        // Remove the row outright instead of marking it cancelled.
        _downloads.update { it - id }
        maybeStopService()
    }

    /** Drops a finished row; does nothing while the download is still active. */
    fun clear(id: String) {
        if (!isActive(id)) _downloads.update { it - id }
    }

    // ── per-kind runners (collect their manager's Flow, map to status) ───────

    private suspend fun runLlm(id: String) {
        val model = AiModelCatalog.byId(id) ?: error("Unknown model")
        AiModelDownloader.download(context, model).collect { st ->
            when (st) {
                is AiDownloadState.Downloading -> update(id) {
                    it.copy(phase = DlPhase.Downloading, received = st.received, total = st.total, bytesPerSec = st.bytesPerSec)
                }
                AiDownloadState.Completed -> {
                    val prefs = AiPrefs(context)
                    // The first finished model becomes active only when none is chosen yet. Voice
                    // downloads instead always take over the active choice.
                    if (prefs.activeModelId == null) prefs.activeModelId = id
                    update(id) { it.copy(phase = DlPhase.Completed) }
                }
                is AiDownloadState.Failed -> update(id) { it.copy(phase = DlPhase.Failed, message = st.message) }
            }
        }
    }

    private suspend fun runWhisper(id: String) {
        // The downloader only reports a percentage, so derive received/total
        // from the model's approximate size and meter the rate here.
        val model = ModelCatalog.byId(id) ?: error("Unknown model")
        val total = model.totalApproxBytes
        val speed = SpeedMeter()
        ModelDownloader.download(context, model) { pct ->
            val received = total * pct / 100
            update(id) {
                it.copy(phase = DlPhase.Downloading, received = received, total = total,
                    bytesPerSec = speed.update(received))
            }
        }
        val prefs = WhisperPrefs(context)
        if (prefs.activeModelId == null) prefs.activeModelId = id
        update(id) { it.copy(phase = DlPhase.Completed) }
    }

    private suspend fun runVoice(id: String) {
        val model = TtsModelCatalog.byId(id) ?: error("Unknown model")
        val total = model.sizeBytes
        val speed = SpeedMeter()
        TtsModelDownloader.download(context, model).collect { st ->
            when (st) {
                is TtsDownloadState.Downloading -> {
                    // For example, 0.25 of 80,000,000 gives 20,000,000 bytes.
                    val received = (st.fraction * total).toLong()
                    update(id) {
                        it.copy(phase = DlPhase.Downloading, received = received, total = total,
                            bytesPerSec = speed.update(received))
                    }
                }
                is TtsDownloadState.Extracting -> update(id) {
                    it.copy(phase = DlPhase.Extracting, bytesPerSec = 0L,
                        progress = (st.fraction * 100).toInt().coerceIn(0, 99))
                }
                TtsDownloadState.Completed -> {
                    TtsPrefs(context).activeModelId = id
                    update(id) { it.copy(phase = DlPhase.Completed) }
                }
                is TtsDownloadState.Failed -> update(id) { it.copy(phase = DlPhase.Failed, message = st.message) }
            }
        }
    }

    /** Derives bytes/sec from successive byte counts, recomputed at most every 400 ms. */
    private class SpeedMeter {
        private var lastBytes = 0L
        private var lastTime = 0L
        private var lastSpeed = 0L
        fun update(received: Long): Long {
            val now = System.currentTimeMillis()
            // The first sample only sets the baseline, so the rate starts at 0.
            if (lastTime == 0L) { lastTime = now; lastBytes = received; return 0L }
            val dt = now - lastTime
            if (dt < 400) return lastSpeed   // throttle recompute
            // For example, 2,000,000 new bytes over 500 ms gives 4,000,000 bytes per second. A
            // count that falls is clamped to 0.
            lastSpeed = ((received - lastBytes) * 1000 / dt).coerceAtLeast(0L)
            lastBytes = received; lastTime = now
            return lastSpeed
        }
    }

    private fun set(s: DownloadStatus) =
        _downloads.update { it + (s.id to s) }

    private fun update(id: String, transform: (DownloadStatus) -> DownloadStatus) {
        // A missing row is left missing, so progress from a cancelled job that arrives late cannot
        // bring back the row that cancel removed.
        _downloads.update { map -> map[id]?.let { map + (id to transform(it)) } ?: map }
    }

    private fun ensureService() {
        // If the service fails to start, the error is ignored and the download still runs on
        // scope.
        runCatching {
            ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java))
        }
    }

    private fun maybeStopService() {
        // The service stops only once no job remains, so a finishing download does not end the
        // others' service.
        if (jobs.isEmpty()) {
            runCatching { context.stopService(Intent(context, DownloadService::class.java)) }
        }
    }
}
