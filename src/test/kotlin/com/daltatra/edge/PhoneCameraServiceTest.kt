package com.daltatra.edge

import android.Manifest
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.os.BatteryManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class PhoneCameraServiceTest {
    @get:Rule val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<EdgeApplication>()
    private val state get() = PhoneCameraRuntime.state.value

    private fun addCamera(facing: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1024, 1024) { _, _ -> })
    }

    // The camera runs on the service's own thread; the main looper is idled while waiting for it.
    private fun await(condition: (PhoneCameraState) -> Boolean) =
        check(idleUntil(5_000) { condition(state) }) { "state not reached: $state" }

    @Test fun screenKeepsProfilesStartsHoldingLeaseAndStops() {
        addCamera(CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        var shown by mutableStateOf(true)
        compose.setContent { if (shown) PhoneCameraScreen() }
        val switches = { compose.onAllNodes(isToggleable()) }
        // Front camera, 720p, motion on; then the screen is left and opened again.
        switches()[0].performScrollTo().performClick()
        compose.onNodeWithText(PhoneVideoPreset.BALANCED.label).performScrollTo().performClick()
        switches()[1].performScrollTo().performClick()
        compose.waitForIdle(); shown = false; compose.waitForIdle(); shown = true
        compose.onNodeWithText("Выбрана фронтальная").assertExists()
        compose.onNodeWithText("✓ " + PhoneVideoPreset.BALANCED.label).assertExists()
        compose.onNodeWithText("По движению").assertExists()
        // The back camera has its own motion profile for the same preset.
        switches()[0].performScrollTo().performClick()
        compose.onNodeWithText("Непрерывная запись").assertExists()
        switches()[0].performScrollTo().performClick()
        compose.onNodeWithText("По движению").assertExists()

        compose.onNodeWithText("СТАРТ ЗАПИСИ").performScrollTo().performClick()
        val service = Robolectric.buildService(PhoneCameraService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(state.running)
        await { it.message == "Запись: камера фронтальная · ${PhoneVideoPreset.BALANCED.label}" }
        assertFalse(CaptureLease.acquire("rtsp"))
        startEdgeService()
        assertTrue(EdgeRuntime.state.value.error!!.startsWith("Другой режим"))
        assertFalse(EdgeRuntime.state.value.running)

        compose.onNodeWithText("ОСТАНОВИТЬ").performScrollTo().performClick()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        await { !it.running }
        assertEquals("Запись остановлена", state.message)
        assertEquals(null, state.error)
        assertTrue(CaptureLease.acquire("rtsp"))
        CaptureLease.release("rtsp")
    }

    @Test fun lowBatteryHeatAndMissingFramesStopRecording() {
        addCamera(CameraCharacteristics.LENS_FACING_BACK)
        fun battery(level: Int, plugged: Int, tenths: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths)
        fun run(broadcast: Intent?): String? {
            Robolectric.buildService(PhoneCameraService::class.java, Intent(app, PhoneCameraService::class.java)).create().startCommand(0, 1)
            assertTrue(state.running)
            if (broadcast != null) app.sendBroadcast(broadcast)
            else ShadowLooper.idleMainLooper(PhoneCameraPolicy.NO_FRAME_TIMEOUT_MS + 1_000, TimeUnit.MILLISECONDS)
            await { !it.running }
            assertTrue(CaptureLease.acquire("rtsp"))
            CaptureLease.release("rtsp")
            return state.error
        }
        assertEquals(PhoneCameraPolicy.stopReason(10, false, 300, null), run(battery(10, 0, 300)))
        assertEquals(10, state.batteryPercent)
        assertEquals(PhoneCameraPolicy.stopReason(80, true, 460, null), run(battery(80, BatteryManager.BATTERY_PLUGGED_AC, 460)))
        assertTrue(run(null)!!.startsWith("Камера не передаёт кадры 15 с"))
        // A low charge already known at the start (the sticky state) stops that start at once.
        app.sendStickyBroadcast(battery(10, 0, 300))
        assertEquals(PhoneCameraPolicy.stopReason(10, false, 300, null), run(null))
    }

    companion object { init { androidkeystore.AndroidKeyStoreStandIn.install() } }
}
