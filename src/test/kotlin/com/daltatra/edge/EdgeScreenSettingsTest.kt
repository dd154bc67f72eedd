/*
 * Launches MainActivity under Robolectric and fills its camera and settings forms through
 * label-based helpers. After each save it checks the stored result through app.settings.load()
 * rather than through the screen. A camera URL that carries a login must be refused, and the
 * stored settings must stay as they were. A new access token must be stored as 64 lowercase hex
 * characters and shown on screen.
 */
package com.daltatra.edge

import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EdgeScreenSettingsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Fetches the application on every access, so each load() reads the current stored state.
     */
    private val app get() = ApplicationProvider.getApplicationContext<EdgeApplication>()

    // Tabs sit above the scrolled content; everything else is scrolled into the 470 px window first.
    private fun tab(text: String) = compose.onNodeWithText(text).performClick()
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Only fills the camera editor and closes it; nothing is stored until "Сохранить" is clicked.
     */
    private fun addCamera(name: String, url: String) {
        click("Добавить камеру")
        type("Название", name)
        type("Адрес rtsp:// или rtsps://", url)
        click("Готово")
    }

    @Test fun camerasAndSettingsAreSavedAndALoginInTheUrlIsRefused() {
        compose.waitUntil(10_000) { shown("Настройки") }
        tab("Камеры")
        addCamera("Двор", "rtsp://127.0.0.1:8554/yard")
        addCamera("Гараж", "rtsps://127.0.0.1:8322/garage")
        tab("Настройки")
        type("Размер архива, ГиБ (1–256)", "5")
        type("Хранить записи, дней (1–365)", "30")
        click("Сохранить")
        // Polls the stored settings for up to 10 s, since they come from storage rather than the
        // UI.
        compose.waitUntil(10_000) { app.settings.load().cameras.size == 2 }
        val saved = app.settings.load()
        // Ids follow the order of adding, cam1 then cam2, and both rtsp and rtsps addresses are
        // kept unchanged.
        assertEquals(
            listOf(
                EdgeCamera("cam1", "Двор", "rtsp://127.0.0.1:8554/yard"),
                EdgeCamera("cam2", "Гараж", "rtsps://127.0.0.1:8322/garage"),
            ),
            saved.cameras,
        )
        // 5 GiB is stored in bytes: 5 shl 30 = 5,368,709,120.
        assertEquals(5L shl 30, saved.quotaBytes)
        assertEquals(30, saved.retentionDays)

        tab("Камеры")
        // The first "Изменить" belongs to the first camera added, the yard camera.
        compose.onAllNodesWithText("Изменить")[0].performScrollTo().performClick()
        type("Адрес rtsp:// или rtsps://", "rtsp://user:pw@127.0.0.1:8554/yard")
        click("Готово")
        click("Сохранить")
        compose.waitUntil(10_000) { shown("Настройки не сохранены") }
        // The whole stored object still equals the earlier save, so no part of the refused edit
        // was written.
        assertEquals(saved, app.settings.load())
    }

    @Test fun newTokenIsStoredAndShown() {
        compose.waitUntil(10_000) { shown("Настройки") }
        // The token is read before the tab opens, so it is compared with the value that was
        // already shown.
        val old = app.settings.load().accessToken
        tab("Настройки")
        compose.onNodeWithText(old).assertExists()
        click("Новый ключ")
        compose.waitUntil(10_000) { app.settings.load().accessToken != old }
        val token = app.settings.load().accessToken
        assertNotEquals(old, token)
        // 64 lowercase hex characters hold 32 bytes.
        assertTrue(token.matches(Regex("[a-f0-9]{64}")))
        compose.waitUntil(10_000) { shown(token) }
    }

    companion object { init { AndroidKeyStoreStandIn.install() } }
}
