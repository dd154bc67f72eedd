package com.daltatra.edge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.assertIsEnabled
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlaybackExportTest {
    // Effects on the main looper, as on a phone: the export's Toast needs a Looper thread.
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    private val app = ApplicationProvider.getApplicationContext<EdgeApplication>()
    private val video = ByteArray(4096) { (it * 7).toByte() }
    private lateinit var record: RecordingRecord

    @Before fun seed() {
        val cameras = listOf(
            EdgeCamera("gate", "Ворота", "rtsp://127.0.0.1:554/live", "a b", "p@ss"),
            EdgeCamera("yard", "Двор", "rtsps://127.0.0.1:322/live"),
        )
        app.settings.save(EdgeConfig(cameras = cameras, accessToken = app.settings.newToken()))
        record = RecordingArchive(File(app.noBackupFilesDir, "edge-archive")).record(cameras[0], video)
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()
    private fun open() = ActivityScenario.launch(MainActivity::class.java).also { compose.waitUntil(10_000) { shown("Настройки") } }

    /** The media item of the player in the open dialog's PlayerView. */
    private fun openPlayerUri(): String {
        fun find(view: View): PlayerView? = view as? PlayerView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
        }
        fun playerView() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::find)
        compose.waitUntil(5_000) { compose.waitForIdle(); playerView()?.player != null }
        return playerView()!!.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
    }

    @Test fun previewEncodesCredentialsAndRefusesRtsps(): Unit = open().use {
        compose.onNodeWithText("Камеры").performClick()
        click("Просмотр")
        assertEquals("rtsp://a%20b:p%40ss@127.0.0.1:554/live", openPlayerUri())
        // The RTSP module's stand-in ends in a player error, shown in the dialog.
        compose.waitUntil(10_000) { shown("RTSP-просмотр недоступен") }
        compose.onNodeWithText("Закрыть").performClick()
        compose.waitUntil(5_000) { !shown("Закрыть") }
        click("Просмотр", 1)
        compose.waitUntil(5_000) { shown("Прямой просмотр RTSPS в этой сборке не подключён") }
        assertTrue(!shown("Закрыть"))
    }

    @Test fun playOpensTheFileAndReportsARemovedRecording(): Unit = open().use {
        compose.onNodeWithText("Архив").performClick()
        compose.waitUntil(5_000) { shown("Смотреть") }
        click("Смотреть")
        assertEquals(Uri.fromFile(app.archive.file(record.id)).toString(), openPlayerUri())
        assertTrue(shown("Ворота"))
        compose.onNodeWithText("Закрыть").performClick()
        File(app.noBackupFilesDir, "edge-archive/${record.fileName}").delete()
        click("Смотреть")
        compose.waitUntil(5_000) { shown("Запись уже удалена по правилам хранения или недоступна.") }
    }

    @Test fun exportCopiesTheRecordingAndReportsAFailedDestination(): Unit = open().use { scenario ->
        compose.onNodeWithText("Архив").performClick()
        compose.waitUntil(5_000) { shown("Экспорт MP4") }
        fun exportTo(destination: File) {
            click("Экспорт MP4")
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(destination)))
            }
        }
        val destination = File(app.cacheDir, "export.mp4")
        exportTo(destination)
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null || shown("Экспорт не завершён") }
        assertEquals("Запись сохранена в выбранный файл", ShadowToast.getTextOfLatestToast())
        assertTrue(destination.readBytes().contentEquals(video))
        exportTo(File(app.cacheDir, "missing/export.mp4"))
        compose.waitUntil(10_000) { shown("Экспорт не завершён") }
        // The busy flag is cleared, so the export button works again.
        compose.onAllNodesWithText("Экспорт MP4")[0].assertIsEnabled()
        // A later export that completes clears the failed one's message.
        ShadowToast.reset()
        exportTo(destination)
        compose.waitUntil(10_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertTrue(!shown("Экспорт не завершён"))
    }

    companion object { init { AndroidKeyStoreStandIn.install() } }
}
