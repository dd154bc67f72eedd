/*
 * Writes seeded recordings into the app's archive folder, then launches MainActivity under
 * Robolectric and drives its archive screen through nodes found by their labels. The rule with
 * order 0 writes the files before the order 1 rule starts the activity. Every expected count comes
 * from the seeded 101 and 2 yard recordings and 3 garage recordings.
 */
package com.daltatra.edge

import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EdgeScreenArchiveTest {
    // The app's own archive reads its folder once, when the activity first uses it, so the
    // recordings are written through a second archive on the same folder before the launch.
    @get:Rule(order = 0) val recordings = object : ExternalResource() { override fun before() = fill() }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Sets up the recordings that every expected row count in this class is based on.
     */
    private fun fill() {
        val app = ApplicationProvider.getApplicationContext<EdgeApplication>()
        var clock = 0L
        // The archive reads the time through the lambda over clock, so setting clock before each
        // begin gives that recording its own time.
        val archive = RecordingArchive(File(app.noBackupFilesDir, "edge-archive"), { Long.MAX_VALUE }, { clock })
        // Recordings of one day start at 10:00 in the system zone, one minute apart, so even 101
        // of them end at 11:40 on the same day.
        fun record(camera: EdgeCamera, day: Int, count: Int) = repeat(count) { minute ->
            clock = LocalDate.of(2026, 3, day).atTime(10, 0).plusMinutes(minute.toLong())
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // Each recording goes through begin, then beforeWrite with the byte count, then a
            // write of exactly those 16 bytes, then finish.
            val pending = archive.begin(camera)
            archive.beforeWrite(pending, 16)
            pending.file.writeBytes(ByteArray(16))
            archive.finish(pending, 60_000)
        }
        val yard = EdgeCamera("cam1", "Двор", "rtsp://127.0.0.1/yard")
        // The 5 newer day-2 rows plus 95 of these 101 fill a first page of 100, which leaves 6
        // rows for page 2.
        record(yard, 1, 101)
        record(yard, 2, 2)
        record(EdgeCamera("cam2", "Гараж", "rtsp://127.0.0.1/garage"), 2, 3)
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Matches the camera name followed by " · ", so list rows are counted but the bare camera
     * chips are not.
     */
    private fun rows(camera: String) = compose.onAllNodesWithText("$camera · ", substring = true).fetchSemanticsNodes().size
    /**
     * Polls for up to 10 s until both counts hold at the same time.
     */
    private fun waitFor(yard: Int, garage: Int) = compose.waitUntil(10_000) { rows("Двор") == yard && rows("Гараж") == garage }

    @Test fun cameraAndDatesNarrowTheListAndPagesFollowTheCursor() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Архив").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Архив").performClick()
        // Newest first: both cameras' second day, then 95 of the first day's 101.
        waitFor(97, 3)
        click("Далее")
        // 101 yard rows on day 1, minus the 95 shown on page 1, leaves 6.
        waitFor(6, 0)
        compose.onNodeWithText("Стр. 2").assertExists()
        click("Назад")
        waitFor(97, 3)

        click("Гараж")
        waitFor(0, 3)
        click("Двор")
        // Setting both bounds to day 2 with the yard chip selected leaves that camera's 2 day-2
        // rows.
        compose.onNodeWithText("С даты (ГГГГ-ММ-ДД)").performTextReplacement("2026-03-02")
        compose.onNodeWithText("По дату (ГГГГ-ММ-ДД)").performTextReplacement("2026-03-02")
        click("Показать")
        waitFor(2, 0)

        // A month and day written without leading zeros bring up the format message, and the rows
        // from the last valid query remain.
        compose.onNodeWithText("С даты (ГГГГ-ММ-ДД)").performTextReplacement("2026-3-2")
        click("Показать")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Даты в виде ГГГГ-ММ-ДД", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(2, rows("Двор"))
        // A camera chip tapped while the dates are bad stays unselected, as the list stays.
        click("Гараж")
        compose.onNodeWithText("Двор").assertIsSelected()
        assertEquals(2, rows("Двор"))
    }

    @Test fun phoneModeArchiveButtonOpensTheArchiveTab() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Смартфон как камера").fetchSemanticsNodes().isNotEmpty() }
        click("Смартфон как камера")
        click("ПРОСМОТР АРХИВА")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Архив занимает", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The button opens the same first page of 97 yard rows and 3 garage rows.
        waitFor(97, 3)
        // "Готово" on a later visit returns to the server tab it left from.
        compose.onNodeWithText("Сервер").performClick()
        click("Смартфон как камера")
        compose.onNodeWithText("Готово").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Смартфон как камера").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Runs when the class is initialised, before either rule runs.
     */
    companion object { init { AndroidKeyStoreStandIn.install() } }
}
