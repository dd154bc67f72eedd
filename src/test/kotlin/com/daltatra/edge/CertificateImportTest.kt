/*
 * Walks the settings screen through importing a PKCS#12 container. Robolectric's activity shadow
 * catches the document picker launch and answers it with a file Uri, then the password dialog is
 * filled in. A wrong password must store nothing; the right one must show the fingerprint.
 */
package com.daltatra.edge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CertificateImportTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Picks the file in the system picker and types the container's password into the import dialog. */
    private fun import(file: File, password: String) {
        compose.onNodeWithText("Импортировать PKCS#12").performScrollTo().performClick()
        compose.waitForIdle()
        val activity = compose.activity
        // Takes the intent the import button launched, so the test can check it and answer it as
        // the picker would.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitUntil(5_000) { shown("Пароль контейнера") }
        compose.onNodeWithText("Пароль контейнера").performTextReplacement(password)
        compose.onNodeWithText("Импортировать").performClick()
        // Stops waiting when the dialog has closed after an import or the failure message has
        // appeared; callers assert which one.
        compose.waitUntil(10_000) { !shown("Пароль контейнера") || shown("Сертификат не импортирован") }
    }

    @Test fun importShowsTheFingerprintAndAWrongPasswordStoresNothing() {
        compose.waitUntil(10_000) { shown("Настройки") }
        compose.onNodeWithText("Настройки").performClick()
        val app = compose.activity.application as EdgeApplication
        val file = keytoolPkcs12(app.cacheDir, "container-pass")
        import(file, "wrong")
        compose.waitUntil(5_000) { shown("Сертификат не импортирован. Проверьте пароль") }
        // An empty fingerprint and no tls.enc file mean the failed import left no certificate
        // behind.
        assertEquals("", app.settings.certificateFingerprint())
        assertFalse(File(app.noBackupFilesDir, "edge-secrets/tls.enc").exists())
        import(file, "container-pass")
        val fingerprint = app.settings.certificateFingerprint()
        // 95 fits 32 bytes written as 64 hex digits joined by 31 single-character separators.
        assertEquals(95, fingerprint.length)
        // The screen must show the same fingerprint string the settings report.
        compose.waitUntil(5_000) { shown(fingerprint) }
    }

    companion object { init { AndroidKeyStoreStandIn.install() } }
}
