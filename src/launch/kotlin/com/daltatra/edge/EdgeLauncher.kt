package com.daltatra.edge

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowUiAutomation

/**
 * The start: plays the host's part (the phone) for the real EdgeApplication and MainActivity under
 * Robolectric and no more. It installs the keystore stand-in, adds one back camera and an H.264
 * encoder, hands each service intent the app sends to its service, keeps the main looper going and
 * writes what the screen shows to target/edge-screen.png. Standing in for the touch screen and the back button, it takes
 * lines on standard input: `click <text>`, `type <field label>=<value>`, `tap <x> <y>`, `back`, `shot`; standing in
 * for the system's document picker and the battery: `pick <path>`, `battery <percent> <plugged|unplugged> <tenths of °C>`.
 * Runs for the number of seconds given as its argument. Not a test: the test command never runs it.
 */
fun main(args: Array<String>) {
    System.setProperty("edge.seconds", args.firstOrNull() ?: "120")
    val result = JUnitCore.runClasses(EdgeHost::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone 320 dp wide: on a wider screen the host sizes a wrap-content dialog window (the certificate
// password) 320 and 328 px wide by turns, and the main looper never goes idle.
@Config(qualifiers = "w320dp-h693dp")
class EdgeHost {
    init { AndroidKeyStoreStandIn.install() }

    // Effects on the main looper, as on a phone (the export's Toast needs a Looper thread).
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    @org.junit.Test fun run() {
        val app = compose.activity.application as EdgeApplication
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { _, _ -> })
        val commands = LinkedBlockingQueue<String>()
        Thread { System.`in`.bufferedReader().forEachLine(commands::put) }.apply { isDaemon = true }.start()
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(System.getProperty("edge.seconds").toLong())
        var nextShot = 0L
        var addresses = emptyList<String>()
        println("daltaTra Edge: запущено; ключ доступа ${app.settings.load().accessToken}")
        var last = System.nanoTime()
        while (System.nanoTime() < deadline) {
            // The host's clock follows the real one, so delayed work (timeouts, renewals) comes due.
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            compose.mainClock.advanceTimeBy((now - last) / 1_000_000)
            last = now
            handOnServices(app)
            commands.poll(100, TimeUnit.MILLISECONDS)?.let { command ->
                runCatching { perform(command) }.onFailure { println("! $command: ${it.message?.lines()?.first()}") }
                nextShot = 0
            }
            if (System.nanoTime() >= nextShot) {
                screenshot()
                nextShot = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
                EdgeRuntime.state.value.addresses.takeIf { it != addresses }?.also { addresses = it }?.forEach { println("сервер: $it") }
            }
        }
        services.values.forEach { it.destroy() }
    }

    private fun perform(command: String) {
        when (command.substringBefore(' ')) {
            // A tap off the visible part of a scrolled column is lost, so the node is scrolled to first.
            "click" -> compose.onNode(hasText(command.substringAfter(' '))).also { runCatching { it.performScrollTo() } }.performClick()
            "type" -> command.substringAfter(' ').split('=', limit = 2).let { (label, value) ->
                compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
            }
            // A finger at pixel x, y of the screenshot, down for 50 ms: both reach the topmost window there.
            "tap" -> command.split(' ').let { (_, x, y) ->
                val down = SystemClock.uptimeMillis()
                fun touch(action: Int) = check(ShadowUiAutomation.injectInputEvent(
                    MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x.toFloat(), y.toFloat(), 0))) { "nothing at $x $y" }
                touch(MotionEvent.ACTION_DOWN)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                compose.mainClock.advanceTimeBy(50)
                touch(MotionEvent.ACTION_UP)
            }
            // The back button, pressed and released on the topmost focusable window: a showing dialog first, else the activity.
            "back" -> listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
                ShadowUiAutomation.injectInputEvent(KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), it, KeyEvent.KEYCODE_BACK, 0))
            }
            // The document picker returns the chosen file to the picker the app opened last.
            "pick" -> generateSequence { shadowOf(compose.activity).nextStartedActivityForResult }.last().let {
                shadowOf(compose.activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(command.substringAfter(' ')).absoluteFile)))
            }
            "battery" -> command.split(' ').let { (_, percent, plugged, tenths) ->
                compose.activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent.toInt())
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths.toInt())
                    .putExtra(BatteryManager.EXTRA_PLUGGED, if (plugged == "plugged") BatteryManager.BATTERY_PLUGGED_AC else 0))
            }
        }
        compose.waitForIdle()
        println("ok $command")
    }

    /** startForegroundService/startService only record the intent here; Android would start or reach the service. */
    private fun handOnServices(app: EdgeApplication) {
        // Android destroys a service that stopped itself and creates a new one for the next start.
        services.values.removeAll { controller -> shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() } }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val type = Class.forName(intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            val running = services[type] as ServiceController<Service>?
            if (running != null) running.withIntent(intent).startCommand(0, 2)
            else services[type] = Robolectric.buildService(type as Class<Service>, intent).create().startCommand(0, 1)
        }
    }

    private fun screenshot() {
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.draw(canvas)
        File("target/edge-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
