/*
 * Runs one background recording thread per enabled camera, up to four. Each thread connects over
 * RTSP or RTSPS, receives H.264 or H.265 NAL units and writes them into MP4 segments through
 * MediaMuxer and RecordingArchive without re-encoding. start validates the cameras, publishes a
 * connecting status for each one and schedules archive maintenance every 60 seconds. stop flags
 * every worker and closes its socket, and awaitStopped joins the threads. Each worker retries
 * connections with exponential backoff, and each connection attempt gets a Session listener that
 * rolls segments on keyframes and reports progress through the shared states flow.
 */
package com.daltatra.edge

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import androidx.media3.container.NalUnitUtil
import com.alexvas.rtsp.RtspClient
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The context parameter is not stored. The archive is shared by all workers, which use it to
 * begin, finish and abandon segments, and by the maintenance task.
 */
class RecorderEngine(context: Context, private val archive: RecordingArchive) {
    /**
     * Holds one RecorderStatus per active camera, in start order. update replaces entries by
     * cameraId, so a status for a camera that is not in the list is dropped.
     */
    private val mutableStates = MutableStateFlow<List<RecorderStatus>>(emptyList())
    val states: StateFlow<List<RecorderStatus>> = mutableStates.asStateFlow()
    /**
     * Guarded by this object's monitor. awaitStopped copies the list under the lock before it
     * joins the threads.
     */
    private val workers = mutableListOf<Worker>()
    private var maintenance: ScheduledExecutorService? = null

    @Synchronized
    fun start(cameras: List<EdgeCamera>) {
        val active = cameras.filter { it.enabled }
        // Only enabled cameras count, so six cameras with two disabled pass this check.
        require(active.size <= 4) {
            "Android Edge supports up to four recording channels"
        }
        // Duplicate ids are rejected because update matches statuses by cameraId and would
        // overwrite every entry that shares the id.
        require(active.map { it.id }.distinct().size == active.size)
        // All endpoints are validated before any state changes or threads start, so one bad URL
        // aborts the whole start.
        active.forEach(::validateEndpoint)
        // Callers must call stop and let awaitStopped succeed before starting again; calling start
        // while threads are still alive throws IllegalStateException.
        check(workers.none { it.thread.isAlive }) {
            "Previous recording session is still stopping"
        }
        workers.clear()
        mutableStates.value = active.map {
            RecorderStatus(it.id, "connecting", "Подключение к камере")
        }
        // Shuts down any maintenance executor left from an earlier start that was not followed by
        // stop.
        maintenance?.shutdownNow()
        maintenance = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "edge-retention").apply { isDaemon = true }
        }
        // runCatching matters here: a task passed to scheduleWithFixedDelay that throws suppresses
        // all later runs. The first run happens 60 seconds after start.
        maintenance?.scheduleWithFixedDelay({
            runCatching { archive.maintain() }
        }, 60, 60, TimeUnit.SECONDS)
        // Workers are added while the lock is held, so a concurrent stop sees either none of them
        // or all of them.
        active.forEach {
            val worker = Worker(it)
            workers += worker
            worker.thread.start()
        }
    }

    @Synchronized
    fun stop() {
        // stop only signals and does not wait. Threads may still be finalizing a segment, which is
        // what awaitStopped is for. The list is kept so the next start can check whether any
        // thread is still alive.
        workers.forEach { it.stop() }
        maintenance?.shutdownNow()
        maintenance = null
    }

    /**
     * Not synchronized, because workers call the synchronized update while finishing; joining them
     * under the lock would block them. The timeout is clamped to 0..30000 ms and shared as one
     * deadline. For example, with 5000 ms, if the first thread takes 4000 ms, the second gets
     * about 1000 ms.
     */
    fun awaitStopped(timeoutMs: Long = 5_000): Boolean {
        val threads = synchronized(this) { workers.map { it.thread } }
        val deadline = System.nanoTime() + timeoutMs.coerceIn(0, 30_000) * 1_000_000
        threads.forEach { thread ->
            val remaining = (deadline - System.nanoTime()) / 1_000_000
            // A non-positive remaining time is skipped rather than passed on, because
            // Thread.join(0) would wait forever.
            if (remaining > 0) thread.join(remaining)
        }
        return threads.none { it.isAlive }
    }

    /**
     * Synchronized so that read-modify-write of the list from several worker threads cannot lose
     * an update.
     */
    @Synchronized
    private fun update(status: RecorderStatus) {
        mutableStates.value = mutableStates.value.map {
            if (it.cameraId == status.cameraId) status else it
        }
    }

    /**
     * Owns one camera's thread. The stopped flag is also handed to RtspClient, and the socket
     * reference holds the current raw connection so stop can close it from another thread.
     */
    private inner class Worker(private val camera: EdgeCamera) {
        private val stopped = AtomicBoolean(false)
        private val socket = AtomicReference<Socket?>()
        val thread = Thread(
            { run() },
            "edge-camera-${camera.id.take(8)}",
        ).apply { isDaemon = true }
        private var lastFrameAt: Long? = null
        /**
         * Accumulates across reconnects and is reported in every status. run compares it with a
         * snapshot to tell whether an attempt recorded anything.
         */
        private var bytes = 0L
        private var lastStatusAt = 0L

        /**
         * The order matters. The flag is set first so loops and callbacks see it, then the socket
         * is closed to break a blocking connect or read, then the thread is interrupted to wake
         * the backoff sleep.
         */
        fun stop() {
            stopped.set(true)
            runCatching { socket.getAndSet(null)?.close() }
            thread.interrupt()
        }

        private fun status(state: String, text: String) =
            update(RecorderStatus(camera.id, state, text, bytes, lastFrameAt))

        private fun run() {
            // Backoff doubles after each attempt up to 30 s (1, 2, 4, 8, 16, 30 s). It resets to 1
            // s when the previous attempt wrote bytes.
            var delay = 1_000L
            try {
                while (!stopped.get()) {
                    var session: Session? = null
                    val start = bytes
                    var sessionFailed = false
                    try {
                        status("connecting", "Подключение к камере")
                        val uri = validateEndpoint(camera)
                        val endpoint = openSocket(uri)
                        // stop can run between openSocket returning and this check; in that case
                        // the socket is closed and no session is started.
                        if (stopped.get()) {
                            runCatching { socket.getAndSet(null)?.close() }
                            break
                        }
                        session = Session(endpoint)
                        // execute runs the RTSP exchange on this worker thread. The Session
                        // receives the callbacks, and the same stopped flag is passed to the
                        // client.
                        RtspClient.Builder(
                            endpoint,
                            camera.url,
                            stopped,
                            session,
                        )
                            .requestVideo(true)
                            .requestAudio(false)
                            .requestApplication(false)
                            .withTransport(RtspClient.Transport.TCP)
                            .withCredentials(camera.username, camera.password)
                            .withDebug(false)
                            .withUserAgent("daltaTra-Edge/0.1")
                            .build()
                            .execute()
                        runCatching { socket.getAndSet(null)?.close() }
                    } catch (_: Exception) {
                        runCatching { socket.getAndSet(null)?.close() }
                        session?.finish()
                        sessionFailed = true
                    } catch (error: Throwable) {
                        runCatching { socket.getAndSet(null)?.close() }
                        session?.finish()
                        throw error
                    }
                    // On a normal return the open segment is finalized before any reconnect, so
                    // the MP4 is complete.
                    if (!sessionFailed) session?.finish()
                    if (stopped.get()) break
                    // fatal is set for a missing video track, an unsupported codec, bad parameter
                    // sets or rejected credentials. Retrying cannot help these, so the worker ends
                    // with an error status.
                    if (session?.fatal == true) {
                        status("error", session.failure)
                        return
                    }
                    if (bytes > start) delay = 1_000
                    status(
                        "reconnecting",
                        session?.failure
                            ?: "Соединение недоступно; повторное подключение",
                    )
                    // An interrupt without stop is ignored, and the loop keeps retrying.
                    try {
                        Thread.sleep(delay)
                    } catch (_: InterruptedException) {
                        if (stopped.get()) break
                    }
                    delay = (delay * 2).coerceAtMost(30_000)
                }
            } finally {
                // Reports stopped only when stop was requested, so a fatal error status stays
                // visible.
                if (stopped.get()) status("stopped", "Запись остановлена")
            }
        }

        private fun openSocket(uri: URI): Socket {
            val secure = uri.scheme.equals("rtsps", ignoreCase = true)
            val endpoint = if (secure) SSLSocketFactory.getDefault().createSocket() else Socket()
            // The socket is registered before connecting so stop can close it during the 8 s
            // connect. The check that follows covers a stop that ran just before registration.
            socket.set(endpoint)
            if (stopped.get()) {
                endpoint.close()
                throw IOException("Stopped")
            }
            // A 12 s read timeout makes a silent camera fail the read, so the loop reconnects.
            endpoint.soTimeout = 12_000
            endpoint.tcpNoDelay = true
            // URI.host keeps the brackets around IPv6 literals, and InetSocketAddress needs them
            // removed.
            val host = uri.host.removePrefix("[").removeSuffix("]")
            // Default ports: 322 for RTSPS, 554 for plain RTSP.
            val port = if (uri.port != -1) uri.port else if (secure) 322 else 554
            endpoint.connect(InetSocketAddress(host, port), 8_000)
            if (endpoint is SSLSocket) {
                val parameters = endpoint.sslParameters
                // With the HTTPS identification algorithm, the handshake checks the certificate's
                // host name, which a plain SSLSocket does not do by default.
                parameters.endpointIdentificationAlgorithm = "HTTPS"
                endpoint.sslParameters = parameters
                endpoint.startHandshake()
            }
            // The RTSP client gets the wrapped socket, while the shared reference keeps the raw
            // one for closing.
            return RtspBoundedSocket(endpoint)
        }

        /**
         * One Session exists per connection attempt and holds at most one open segment. run reads
         * fatal and failure after execute ends.
         */
        private inner class Session(private val connection: Socket) : RtspClient.RtspClientListener {
            private var segment: Segment? = null
            private var codec = NalCodec.H264
            /**
             * Maps a parameter-set NAL type to the latest bytes received for it, from the SDP or
             * in-band.
             */
            private val parameters = mutableMapOf<Int, ByteArray>()
            private val clock = RtpVideoClock()
            var fatal = false
            var failure = "Поток прерван; повторное подключение"
            /**
             * Reset whenever a segment opens or closes. It is the start point for the 30 s
             * keyframe timeout.
             */
            private var waitingSince = System.nanoTime()

            override fun onRtspConnecting() = Unit
            override fun onRtspConnected(sdpInfo: RtspClient.SdpInfo) {
                val video = sdpInfo.videoTrack
                if (video == null) {
                    fail("В RTSP-потоке нет видеодорожки", fatal = true)
                    return
                }
                codec = when (video.videoCodec) {
                    RtspClient.VIDEO_CODEC_H264 -> NalCodec.H264
                    RtspClient.VIDEO_CODEC_H265 -> NalCodec.H265
                    else -> {
                        fail("Поддерживается запись H.264/H.265; выберите этот кодек в камере", fatal = true)
                        return
                    }
                }
                try {
                    // SDP parameter sets may arrive with or without start codes. Prefixed values
                    // are split into separate units, and anything larger than 64 KiB becomes a
                    // fatal configuration error.
                    listOfNotNull(video.vps, video.sps, video.pps)
                        .forEach { value ->
                            require(value.size <= 65_536)
                            val units = if (AnnexB.hasPrefix(value)) {
                                AnnexB.split(value, 0, value.size)
                            } else {
                                listOf(value.copyOf())
                            }
                            units.forEach { unit -> rememberParameter(unit) }
                        }
                } catch (_: Exception) {
                    fail("Неверная конфигурация видеопотока", fatal = true)
                    return
                }
                status("waiting_keyframe", "Ожидание ключевого кадра ${codec.label}")
            }

            override fun onRtspVideoNalUnitReceived(
                data: ByteArray,
                offset: Int,
                length: Int,
                timestamp: Long,
            ) {
                // Ignores callbacks after stop, a fatal failure or a close, so nothing is written
                // once fail has run.
                if (stopped.get() || fatal || connection.isClosed) return
                try {
                    val units = AnnexB.split(data, offset, length)
                    // The fold calls rememberParameter before the OR, so every parameter unit is
                    // stored even after one has already changed. A changed set closes the segment
                    // because its format no longer matches, and the next keyframe opens a new one.
                    val parameterChanged = units
                        .filter { codec.isParameter(codec.type(it)) }
                        .fold(false) { changed, unit -> rememberParameter(unit) || changed }
                    if (parameterChanged && segment != null) closeSegment()
                    val media = units.filterNot { codec.isParameter(codec.type(it)) }
                    if (media.none { codec.isVideo(codec.type(it)) }) return
                    val key = media.any { codec.isKey(codec.type(it)) }
                    val timestampUs = clock.presentationTimeUs(timestamp)
                    segment?.let {
                        // A segment rolls over only on a keyframe at least 30 s after its start.
                        // With keyframes every 4 s from 0, it closes at the 32 s keyframe.
                        if (key && timestampUs - it.startUs >= SEGMENT_US) {
                            closeSegment()
                        }
                    }
                    segment?.let {
                        // Hard cap at 120 s. Any keyframe would already have closed the segment
                        // above, so this frame is not a keyframe and no new segment opens until
                        // one arrives.
                        if (timestampUs - it.startUs >= 120_000_000L) {
                            closeSegment()
                            status(
                                "waiting_keyframe",
                                "Нет ключевого кадра для нового сегмента; проверьте GOP камеры",
                            )
                        }
                    }
                    // closeSegment may call fail, which closes the connection; writing stops here
                    // in that case.
                    if (connection.isClosed) return
                    if (segment == null) {
                        // Waits for a keyframe and all parameter sets. After 30 s a non-fatal fail
                        // triggers a reconnect.
                        if (!key || !hasParameters()) {
                            if (System.nanoTime() - waitingSince > 30_000_000_000L) {
                                fail("Ключевой кадр или SPS/PPS не получены; проверьте кодек и GOP камеры")
                            }
                            return
                        }
                        segment = createSegment(timestampUs)
                    }
                    val current = segment!!
                    // Drop H.265 RASL pictures (types 8..9) that follow the opening keyframe.
                    if (codec == NalCodec.H265 &&
                        current.samples == 1 &&
                        media.any { codec.type(it) in 8..9 }
                    ) return
                    // Frames stamped before the segment start are dropped so sample times are
                    // never negative.
                    if (timestampUs < current.startUs) return
                    val sample = AnnexB.join(media)
                    // Any exception from here on is caught below and becomes a non-fatal failure,
                    // so the worker reconnects.
                    archive.beforeWrite(current.pending, sample.size)
                    val info = MediaCodec.BufferInfo().apply {
                        set(0, sample.size, timestampUs - current.startUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    }
                    try {
                        current.muxer.writeSampleData(current.track, ByteBuffer.wrap(sample), info)
                    } catch (error: Exception) {
                        // Marks the segment invalid so closeSegment skips muxer.stop and abandons
                        // the file.
                        current.valid = false
                        throw error
                    }
                    current.accept(timestampUs)
                    bytes += sample.size
                    lastFrameAt = System.currentTimeMillis()
                    // Status is published at most once per second per worker while frames flow.
                    if (lastFrameAt!! - lastStatusAt >= 1_000) {
                        status(
                            "recording",
                            "Запись ${codec.label} • без перекодирования • без звука",
                        )
                        lastStatusAt = lastFrameAt!!
                    }
                } catch (_: Exception) {
                    fail("Запись приостановлена: проверьте поток, свободное место и квоту архива")
                }
            }

            override fun onRtspAudioSampleReceived(data: ByteArray, offset: Int, length: Int, timestamp: Long) = Unit
            override fun onRtspApplicationDataReceived(data: ByteArray, offset: Int, length: Int, timestamp: Long) = Unit
            override fun onRtspDisconnecting() = Unit
            override fun onRtspDisconnected() = Unit
            /**
             * Rejected credentials are fatal, since reconnecting with the same settings cannot
             * succeed.
             */
            override fun onRtspFailedUnauthorized() =
                fail("Камера отклонила логин или пароль; исправьте настройки", fatal = true)
            override fun onRtspFailed(message: String?) = Unit

            /**
             * Returns true only when an already known type receives different bytes. The first
             * sighting returns false, so the SDP sets do not close a segment.
             */
            private fun rememberParameter(unit: ByteArray): Boolean {
                val type = codec.type(unit)
                if (!codec.isParameter(type)) return false
                require(unit.size <= 65_536)
                val previous = parameters.put(type, unit.copyOf())
                return previous != null && !previous.contentEquals(unit)
            }

            private fun hasParameters() = codec.parameterTypes.all(parameters::containsKey)

            private fun createSegment(timestampUs: Long): Segment {
                // Types 7 and 33 are the SPS NAL unit types of H.264 and H.265. Each side must be
                // 16..8192 pixels, and the total must not exceed 33,554,432 pixels.
                val sps = parameters[if (codec == NalCodec.H264) 7 else 33]!!
                val resolution = if (codec == NalCodec.H264) {
                    NalUnitUtil.parseSpsNalUnit(sps, 0, sps.size).let { it.width to it.height }
                } else {
                    NalUnitUtil.parseH265SpsNalUnit(sps, 0, sps.size, null).let {
                        it.width to it.height
                    }
                }
                require(
                    resolution.first in 16..8192 &&
                        resolution.second in 16..8192 &&
                        resolution.first.toLong() * resolution.second <= 33_554_432L,
                )
                val format = MediaFormat.createVideoFormat(codec.mime, resolution.first, resolution.second)
                if (codec == NalCodec.H264) {
                    // H.264 puts SPS in csd-0 and PPS (type 8) in csd-1. H.265 concatenates all
                    // parameter sets into csd-0 in parameterTypes order.
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(AnnexB.join(listOf(parameters[7]!!))))
                    format.setByteBuffer("csd-1", ByteBuffer.wrap(AnnexB.join(listOf(parameters[8]!!))))
                } else {
                    format.setByteBuffer(
                        "csd-0",
                        ByteBuffer.wrap(AnnexB.join(codec.parameterTypes.map(parameters::getValue))),
                    )
                }
                // If creating or starting the muxer fails, it is released and the pending entry is
                // abandoned before rethrowing, so no half-open file stays registered.
                val pending = archive.begin(camera)
                var muxer: MediaMuxer? = null
                return try {
                    muxer = MediaMuxer(pending.file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                    val track = muxer.addTrack(format)
                    muxer.start()
                    waitingSince = System.nanoTime()
                    Segment(pending, muxer, track, timestampUs)
                } catch (error: Exception) {
                    runCatching { muxer?.release() }
                    archive.abandon(pending)
                    throw error
                }
            }

            private fun closeSegment() {
                // segment is cleared first, so callers see no segment even if finalizing fails.
                // Only a valid segment with samples is stopped and finished. Otherwise the file is
                // abandoned, and a failure is reported only when samples were written.
                val current = segment ?: return
                segment = null
                waitingSince = System.nanoTime()
                var finalized = false
                try {
                    if (current.valid && current.samples > 0) {
                        current.muxer.stop()
                        finalized = true
                    }
                } catch (_: Exception) {
                    // An unfinished file is abandoned below.
                } finally {
                    runCatching { current.muxer.release() }
                }
                try {
                    if (finalized) {
                        archive.finish(current.pending, current.durationMs())
                    } else {
                        archive.abandon(current.pending)
                        if (current.samples > 0) {
                            fail("Не удалось завершить MP4; проверьте накопитель и поток")
                        }
                    }
                } catch (_: Exception) {
                    archive.abandon(current.pending)
                    fail("Не удалось завершить сегмент; проверьте накопитель")
                }
            }

            /**
             * Called by run once per connection attempt.
             */
            fun finish() = closeSegment()
            private fun fail(message: String, fatal: Boolean = false) {
                failure = message
                this.fatal = fatal
                // Closing the socket makes blocking reads fail, which returns control to run,
                // where fatal and failure decide between retrying and stopping.
                runCatching { connection.close() }
            }
        }
    }

    /**
     * Tracks one MP4 file in progress. samples, valid and the timing fields are mutable state
     * outside the data-class properties.
     */
    private data class Segment(
        val pending: RecordingArchive.Pending,
        val muxer: MediaMuxer,
        val track: Int,
        val startUs: Long,
    ) {
        var samples = 0
        var valid = true
        private var maxUs = startUs
        private var lastUs = startUs
        /**
         * 33,333 µs is one frame at 30 fps; it is used until a valid delta is seen.
         */
        private var lastDeltaUs = 33_333L

        fun accept(timestampUs: Long) {
            val delta = timestampUs - lastUs
            // Deltas outside 1 µs..1 s, such as duplicate timestamps or jumps, keep the previous
            // frame length.
            if (delta in 1..1_000_000) lastDeltaUs = delta
            maxUs = maxOf(maxUs, timestampUs)
            lastUs = timestampUs
            samples++
        }

        /**
         * Spans from the start to the latest timestamp plus one frame. A start of 0, a maximum of
         * 29,966,667 µs and a delta of 33,333 µs give 30,000 ms. The result is clamped to at least
         * 1 ms.
         */
        fun durationMs() = ((maxUs - startUs + lastDeltaUs) / 1_000)
            .coerceIn(1, RecordingArchive.MAX_SEGMENT_DURATION_MS)
    }

    companion object {
        /**
         * Target segment length; it is applied only at keyframes.
         */
        private const val SEGMENT_US = 30_000_000L

        /**
         * Called by start and again on every connection attempt, so a camera is re-validated on
         * each reconnect.
         */
        internal fun validateEndpoint(camera: EdgeCamera): URI {
            EdgeValidation.camera(camera)
            return URI(camera.url)
        }
    }
}
