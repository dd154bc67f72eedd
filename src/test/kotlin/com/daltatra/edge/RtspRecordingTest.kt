/*
 * Runs the app's recorder in Robolectric against a Python RTSP camera script that each test starts
 * on a free local port and kills afterwards. The first test records an H.264 and an H.265 camera
 * through EdgeService, then checks the order of states, the segment length, and that stopping
 * frees the capture lease. The second test drives the recorder directly to check a rejected login,
 * a reachable camera and the back-off of an offline one.
 */
package com.daltatra.edge

import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RtspRecordingTest {
    private val app by lazy { ApplicationProvider.getApplicationContext<EdgeApplication>() }
    /**
     * JUnit builds a new instance for each test, so each test gets its own camera port.
     */
    private val port = freePort()
    private lateinit var camera: Process

    @Before fun startCamera() {
        camera = ProcessBuilder("/usr/bin/python3", "stubs/rtsp-camera.py", "$port").inheritIO().start()
        // Setup is ready once a TCP connect succeeds; if the script has already exited, check
        // fails setup at once instead of waiting out the 15 s.
        waitFor(15_000) { check(camera.isAlive); runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    @After fun stopCamera() {
        // A failed test must not leave recording or the lease to the tests after it.
        app.recorder.stop()
        CaptureLease.release("rtsp")
        camera.destroy()
        camera.waitFor(5, TimeUnit.SECONDS)
    }

    @Test fun serviceRecordsH264AndH265CamerasInThirtySecondSegmentsAndStops() {
        val cameras = listOf(EdgeCamera("gate", "Ворота", url("h264")), EdgeCamera("yard", "Двор", url("h265")))
        // This free port is taken while the camera holds its own, so the two differ.
        app.settings.save(app.settings.load().copy(cameras = cameras, port = freePort()))
        val service = startEdgeService()
        // Statuses are sampled every few ms; each one lasts far longer (connect, then the first keyframe).
        val seen = cameras.associate { it.id to mutableListOf<String>() }
        waitFor(70_000) {
            app.recorder.states.value.forEach { status ->
                seen.getValue(status.cameraId).let { if (it.lastOrNull() != status.state) it += status.state }
            }
            cameras.all { camera -> app.archive.list().any { it.cameraId == camera.id } }
        }
        cameras.forEach { camera ->
            assertEquals(listOf("connecting", "waiting_keyframe", "recording"), seen[camera.id])
            val record = app.archive.list().single { it.cameraId == camera.id }
            // One 30-second segment is allowed to be 0.5 s short or 2.5 s long, which gives 29
            // 500..32 500 ms.
            assertTrue(record.bytes > 0 && record.durationMs in 29_500..32_500)
        }
        service.stopAction()
        waitFor(15_000) { !EdgeRuntime.state.value.running }
        assertEquals(listOf("stopped", "stopped"), EdgeRuntime.state.value.statuses.map { it.state })
        // This succeeds only once stopping has freed the lease; it is released again so later
        // tests find it free.
        assertTrue(CaptureLease.acquire("phone"))
        CaptureLease.release("phone")
    }

    @Test fun rejectedLoginIsFinalAndAnOfflineCameraBacksOff() {
        val offPort = freePort()
        val recorder = app.recorder
        recorder.start(
            listOf(
                EdgeCamera("wrong", "Калитка", url("secure"), "edge", "wrong"),
                EdgeCamera("right", "Подъезд", url("secure"), "edge", "secret"),
                EdgeCamera("off", "Склад", "rtsp://127.0.0.1:$offPort/h264"),
            ),
        )
        fun status(id: String) = recorder.states.value.single { it.cameraId == id }
        waitFor(20_000) {
            // Polling ends only when all three hold at once: the wrong login has failed for good,
            // the right one records, and offPort, with nothing listening, keeps its worker
            // reconnecting.
            status("wrong").state == "error" && status("right").state == "recording" && status("off").state == "reconnecting"
        }
        assertEquals("Камера отклонила логин или пароль; исправьте настройки", status("wrong").message)
        // The camera comes back as a peer that hangs up at once. After the refused first try the
        // wait has already doubled from 1 s, so the next two tries are at least 2 s apart.
        val tries = ServerSocket(offPort, 1, InetAddress.getLoopbackAddress()).use { camera ->
            camera.soTimeout = 15_000
            List(2) { camera.accept().close(); System.nanoTime() }
        }
        // The difference is in nanoseconds, converted to ms; 1 900 rather than 2 000 leaves room
        // for timer slack.
        assertTrue((tries[1] - tries[0]) / 1_000_000 >= 1_900)
        recorder.stop()
        assertTrue(recorder.awaitStopped())
        // "error" survives stop(): that worker had already ended instead of retrying.
        assertEquals(listOf("error", "stopped", "stopped"), recorder.states.value.map { it.state })
    }

    private fun url(path: String) = "rtsp://127.0.0.1:$port/$path"

    private fun waitFor(timeoutMs: Long, done: () -> Boolean) = check(idleUntil(timeoutMs, done)) { "Timed out" }

    /**
     * Registers the in-memory AndroidKeyStore provider when the class loads, before any test
     * touches the app.
     */
    companion object { init { androidkeystore.AndroidKeyStoreStandIn.install() } }
}
