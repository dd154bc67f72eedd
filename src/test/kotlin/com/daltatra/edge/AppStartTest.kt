/*
 * Under Robolectric, launches MainActivity and checks four things: what the first start writes to
 * the encrypted settings store, that a second start reads it back unchanged, that a saved config
 * loads back equal, and that a store the app cannot open leads to a retry screen instead of being
 * replaced.
 */
package com.daltatra.edge

import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<EdgeApplication>()
    /**
     * The encrypted settings file the tests inspect and, in one test, corrupt.
     */
    private val store = File(app.noBackupFilesDir, "edge-secrets/config.enc")

    @Test fun firstStartCreatesSettingsAndSecondStartLoadsTheSameToken() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The main screen, past the loading screen.
            compose.waitUntil(10_000) { mainScreen() }
        }
        // Read after the first launch has closed, as the reference for the byte-for-byte check
        // after the second launch.
        val sealed = store.readBytes()
        val token = app.settings.load().accessToken
        // 64 lowercase hex characters, which is 32 bytes.
        assertTrue(token.matches(Regex("[a-f0-9]{64}")))
        // Encrypted at rest: the token is not in the file.
        assertTrue(!String(sealed, Charsets.ISO_8859_1).contains(token))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { mainScreen() }
            compose.onNodeWithText("Настройки").performClick()
            compose.onNodeWithText(token).assertExists()
        }
        // Identical bytes show the second start only read the store and did not rewrite it.
        assertTrue(sealed.contentEquals(store.readBytes()))
        assertEquals(token, app.settings.load().accessToken)
    }

    /**
     * True once any node shows this text, which the tests take as the sign that the main screen
     * has replaced the loading screen.
     */
    private fun mainScreen() = compose.onAllNodes(hasText("Настройки")).fetchSemanticsNodes().isNotEmpty()

    @Test fun settingsWithTwoCamerasLoadBack() {
        val config = EdgeConfig(
            cameras = listOf(
                EdgeCamera("gate", "Ворота", "rtsp://127.0.0.1:8554/h264", "admin", "p@ss"),
                EdgeCamera("yard", "Двор", "rtsps://127.0.0.1:8322/h265", enabled = false),
            ),
            quotaBytes = 5L shl 30, retentionDays = 30, port = 9090, accessToken = app.settings.newToken(),
        )
        app.settings.save(config)
        // The comparison loads through a fresh EdgeSettings instance, not through app.settings,
        // and relies on EdgeConfig equality.
        assertEquals(config, EdgeSettings(app).load())
    }

    @Test fun unreadableStoreShowsRetry() {
        store.parentFile!!.mkdirs()
        // 64 bytes of 0x01, content the app cannot open as a sealed store.
        store.writeBytes(ByteArray(64) { 1 })
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText("Повторить")).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Не удалось открыть защищённые настройки. Существующие данные не перезаписаны.").assertExists()
        }
        // The unreadable store is kept, not overwritten.
        assertTrue(store.readBytes().contentEquals(ByteArray(64) { 1 }))
    }

    /**
     * Runs when the class loads, before any test starts the app or touches the settings.
     */
    companion object { init { AndroidKeyStoreStandIn.install() } }
}
