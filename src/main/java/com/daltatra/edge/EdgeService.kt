/*
 * Runs a foreground Android service that claims the exclusive "rtsp" capture lease, starts the
 * camera recorder and an HTTP or HTTPS server that serves status, camera and archive JSON, and
 * shuts all of it down on request. onStartCommand does the main-thread setup: the lease, the
 * notification and the wake-lock loop. It then hands config loading, server start and recorder
 * start to app.serviceWorker. requestStop is reached from the stop action, from onDestroy or from
 * any startup failure. It queues a single cleanup that closes the server, waits for the recorder,
 * and then releases the lease and wake lock back on the main thread. Every write to the shared
 * EdgeRuntime.mutableState is checked against this run's generation number, so a service instance
 * that is winding down cannot overwrite the state of a newer run.
 */
package com.daltatra.edge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class EdgeService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app: EdgeApplication get() = application as EdgeApplication
    private var web: EdgeHttpServer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * stopping and destroyed are volatile because the worker thread reads them. started is only
     * touched on the main thread.
     */
    private var started = false; @Volatile private var stopping = false; @Volatile private var destroyed = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from a successful lease acquire until the main-thread release in cleanup. It decides
     * whether requestStop has to run the full recorder and server shutdown.
     */
    private var ownsCapture = false
    /**
     * Holds this run's value of EdgeRuntime.generation. Once a newer start increments the counter,
     * this instance's state updates are dropped.
     */
    private var generation = 0L
    /**
     * Keeps requestStop from queuing more than one cleanup task when the stop action, a failure
     * and onDestroy all arrive.
     */
    private var cleanupQueued = false

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Takes a 10-minute timed wake lock every 9 minutes, so each hold overlaps the next by one
     * minute and expires by itself if the loop stops. Because the lock is not reference-counted,
     * release followed by acquire leaves exactly one hold.
     */
    private val renewWakeLock = object : Runnable {
        override fun run() {
            if (destroyed) return
            wakeLock?.let {
                if (it.isHeld) it.release()
                it.acquire(10 * 60_000L)
            }
            handler.postDelayed(this, 9 * 60_000L)
        }
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service after
     * killing it. Repeated start intents are ignored once a run has started or is stopping.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) { requestStop(); return START_NOT_STICKY }
        if (started || stopping) return START_NOT_STICKY
        // This write goes straight to mutableState because no generation has been taken yet. The
        // service then stops without ever entering the foreground.
        if (!CaptureLease.acquire("rtsp")) {
            EdgeRuntime.mutableState.update { it.copy(error = "Другой режим ещё записывает или завершает запись. Остановите камеру телефона и дождитесь завершения.") }
            stopSelf()
            return START_NOT_STICKY
        }
        ownsCapture = true
        started = true
        // The counter is incremented before the state is reset, so late updates from an earlier
        // instance no longer match and are discarded.
        generation = EdgeRuntime.generation.incrementAndGet()
        EdgeRuntime.mutableState.value = EdgeServiceState(running = true)
        try {
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Запись камер", NotificationManager.IMPORTANCE_LOW))
            val open = PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // The distinct request codes 1 and 2 keep the two PendingIntents apart. The stop
            // intent comes back into onStartCommand as ACTION_STOP.
            val stop = PendingIntent.getService(this, 2, Intent(this, EdgeService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val notification = Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("daltaTra Server")
                .setContentText("Сервер камер работает. Состояние записи — в приложении.")
                .setContentIntent(open)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(Notification.Action.Builder(null, "Остановить", stop).build())
                .build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            else startForeground(101, notification)
            wakeLock = getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "daltaTra:Recording").apply {
                setReferenceCounted(false)
            }
            handler.post(renewWakeLock)
        } catch (exception: Exception) {
            updateState { it.copy(error = "Android не разрешил запуск фонового сервера. Проверьте разрешения приложения.") }
            requestStop()
            return START_NOT_STICKY
        }
        // Recorder, archive and server startup run on the service worker, off the main thread.
        app.serviceWorker.execute {
            if (destroyed || stopping) return@execute
            try {
                // A failing check throws IllegalStateException, which the catch below turns into
                // an error and a stop. The checks are that the recorder is fully stopped, the
                // config validates, and at least one camera is enabled.
                check(app.recorder.awaitStopped())
                val config = app.settings.load(); EdgeValidation.config(config); check(config.cameras.any(EdgeCamera::enabled))
                app.archive.configure(config.quotaBytes, config.retentionDays)
                // Bind a private LAN address with TLS, or loopback only in local mode.
                val address = if (config.lanEnabled) privateLanAddress() else InetAddress.getByName("127.0.0.1")
                // LAN mode cannot start without a TLS context.
                val tls = if (config.lanEnabled) checkNotNull(app.settings.tlsContext()) else null
                val startedAt = SystemClock.elapsedRealtime()
                val data = object : EdgeHttpDataSource {
                    // For example, a camera in "recording" state whose last frame came 10 s ago
                    // counts as healthy. A frame 20 s ago, a null lastFrameAt, or an empty state
                    // list gives false.
                    override fun statusJson(): String {
                        val states = app.recorder.states.value
                        // Healthy only if every camera is recording and delivered a frame within the last 15 s.
                        val healthy = states.isNotEmpty() && states.all {
                            it.state == "recording" && (it.lastFrameAt?.let { t -> System.currentTimeMillis() - t < 15_000L } == true)
                        }
                        return JSONObject()
                            .put("running", !destroyed)
                            .put("cameraCount", config.cameras.count(EdgeCamera::enabled))
                            .put("recordingCount", app.archive.count())
                            .put("archiveBytes", app.archive.totalBytes())
                            .put("recordingHealthy", healthy)
                            .put("uptimeSeconds", (SystemClock.elapsedRealtime() - startedAt) / 1000L)
                            .toString()
                    }
                    // The loop goes over the configured cameras rather than the live states. A
                    // camera with no live status is reported as "disabled" with 0 bytes and a null
                    // lastFrameAt.
                    override fun camerasJson(): String {
                        return JSONArray().apply {
                            val live = app.recorder.states.value.associateBy(RecorderStatus::cameraId)
                            config.cameras.forEach { c ->
                                val s = live[c.id]
                                put(JSONObject().put("id", c.id).put("name", c.name).put("state", s?.state ?: "disabled")
                                    .put("message", s?.message ?: "Камера отключена").put("bytes", s?.bytes ?: 0L)
                                    .put("lastFrameAt", s?.lastFrameAt ?: JSONObject.NULL))
                            }
                        }.toString()
                    }
                    // The unpaged list is capped at the first 500 records that archive.list
                    // returns.
                    override fun recordingsJson(): String = JSONArray().apply {
                        app.archive.list().take(500).forEach { put(recordJson(it)) }
                    }.toString()
                    // nextCursor is sent as JSON null when the page gives none.
                    override fun recordingsPageJson(query: ArchiveQuery): String {
                        val page = app.archive.query(query)
                        return JSONObject()
                            .put("items", JSONArray().apply { page.items.forEach { put(recordJson(it)) } })
                            .put("nextCursor", page.nextCursor ?: JSONObject.NULL)
                            .put("cameras", JSONArray().apply { app.archive.cameras().forEach { put(JSONObject().put("id", it.first).put("name", it.second)) } })
                            .toString()
                    }
                    override fun recordingFile(id: String): File? = app.archive.file(id)
                }
                val server = EdgeHttpServer(address, config.port, config.accessToken, tls, setOf(address.hostAddress!!), data)
                web = server
                server.start()
                // A stop may arrive while the server is starting. In that case the server is
                // closed here and the recorder is never started.
                if (destroyed || stopping) { server.close(); return@execute }
                app.recorder.start(config.cameras)
                val scheme = if (tls == null) "http" else "https"
                val url = "$scheme://${address.hostAddress}:${server.boundPort}"
                updateState { it.copy(addresses = listOf(url)) }
                // Recorder statuses are copied into the service state until requestStop cancels
                // the scope.
                scope.launch { app.recorder.states.collect { value -> updateState { it.copy(statuses = value) } } }
            } catch (_: Exception) {
                updateState { it.copy(error = "Не удалось запустить сервер. Проверьте настройки, сертификат HTTPS, разрешение локальной сети и свободный порт.") }
                // requestStop is posted to the main thread because it touches non-volatile fields
                // and calls Service methods.
                handler.post { requestStop() }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * destroyed is set first, so updateState ignores later changes and the cleanup does not call
     * stopSelf on a service that is already being destroyed.
     */
    override fun onDestroy() { destroyed = true; requestStop(); super.onDestroy() }
    private fun requestStop() {
        stopping = true; scope.cancel()
        // Without the lease there is no recorder or server to shut down, so only the foreground
        // state is removed.
        if (!ownsCapture) { stopForeground(STOP_FOREGROUND_REMOVE); if (!destroyed) stopSelf(); return }
        if (cleanupQueued) return
        cleanupQueued = true
        // Stop the recorder right away; server shutdown and the final wait for the recorder run on the service worker.
        app.recorder.stop()
        app.serviceWorker.execute {
            try {
                web?.close(); web = null
                app.recorder.stop()
                val cameraStopped = app.recorder.awaitStopped()
                EdgeRuntime.mutableState.update {
                    // The state is only touched while no newer run has started. The error is set
                    // only when the first wait failed.
                    if (generation != EdgeRuntime.generation.get()) it else it.copy(
                    statuses = app.recorder.states.value, addresses = emptyList(),
                    error = if (cameraStopped) it.error else "Завершение записи заняло больше ожидаемого. Дождитесь остановки перед повторным запуском.")
                }
                // The lease is held until the recorder really stops, so this loop keeps retrying
                // stop for as long as needed.
                while (!cameraStopped && !app.recorder.awaitStopped()) app.recorder.stop()
                // The final release runs on the main thread, where ownsCapture, the handler
                // callbacks and stopSelf are used.
                handler.post {
                    CaptureLease.release("rtsp"); ownsCapture = false
                    handler.removeCallbacks(renewWakeLock)
                    wakeLock?.let { if (it.isHeld) it.release() }
                    EdgeRuntime.mutableState.update { if (generation == EdgeRuntime.generation.get()) it.copy(running = false) else it }
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    if (!destroyed) stopSelf()
                }
            } catch (_: Exception) {
                EdgeRuntime.mutableState.update {
                    if (generation != EdgeRuntime.generation.get()) it
                    else it.copy(error = "Не удалось подтвердить завершение записи. Не запускайте другой режим; требуется перезапуск приложения.")
                }
            } finally { if (destroyed) wakeLock?.let { if (it.isHeld) it.release() } }
        }
    }

    /**
     * Transforms are dropped after destroy or once another run has taken a newer generation.
     */
    private fun updateState(transform: (EdgeServiceState) -> EdgeServiceState) {
        EdgeRuntime.mutableState.update {
            if (destroyed || generation != EdgeRuntime.generation.get()) it else transform(it)
        }
    }

    /**
     * Picks the first site-local IPv4 address, meaning one in 10/8, 172.16/12 or 192.168/16.
     * sortedBy is stable, so non-wlan and non-eth interfaces keep their enumeration order. If
     * nothing matches, error throws, and the startup catch handles it.
     */
    private fun privateLanAddress(): InetAddress {
        // Prefer Wi-Fi and Ethernet interfaces over all others.
        val interfaces = java.util.Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .sortedBy { if (it.name.startsWith("wlan") || it.name.startsWith("eth")) 0 else 1 }
        return interfaces.flatMap { java.util.Collections.list(it.inetAddresses) }.firstOrNull {
            it is Inet4Address && it.isSiteLocalAddress && !it.isLoopbackAddress
        } ?: error("No private IPv4 interface")
    }

    /**
     * Builds the archive record shape shared by the unpaged list and the paged query.
     */
    private fun recordJson(record: RecordingRecord) = JSONObject().put("id", record.id).put("cameraId", record.cameraId)
        .put("cameraName", record.cameraName).put("startedAtMs", record.startedAtMs).put("durationMs", record.durationMs)
        .put("bytes", record.bytes)
    companion object { const val ACTION_START = "com.daltatra.edge.START"; const val ACTION_STOP = "com.daltatra.edge.STOP"; private const val CHANNEL = "edge-recording" }
}
