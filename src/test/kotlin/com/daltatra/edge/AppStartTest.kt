package com.daltatra.edge

import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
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
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun firstStartCreatesEncryptedSettingsAndShowsMainScreen() {
        compose.waitUntil(10_000) { compose.activity.isSettled() }
        val app = ApplicationProvider.getApplicationContext<EdgeApplication>()
        val token = app.settings.load().accessToken
        assertTrue(token.matches(Regex("[a-f0-9]{64}")))
        assertTrue(File(app.noBackupFilesDir, "edge-secrets/config.enc").isFile)
        compose.onNodeWithText("daltaTra Edge").assertExists()
    }

    private fun MainActivity.isSettled() = File(noBackupFilesDir, "edge-secrets/config.enc").isFile

    companion object { init { AndroidKeyStoreStandIn.install() } }
}
