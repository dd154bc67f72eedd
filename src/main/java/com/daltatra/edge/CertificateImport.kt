/*
 * Imports a password-protected certificate from a document URI on the IO dispatcher, then reports
 * its fingerprint, clears the error and closes the dialog through the supplied callbacks.
 */
package com.daltatra.edge

import android.net.Uri

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importCertificate(
    activity: MainActivity, uri: Uri, app: EdgeApplication, password: CharArray,
    setFingerprint: (String) -> Unit, setError: (String?) -> Unit,
    closeDialog: () -> Unit, setBusy: (Boolean) -> Unit,
) { try {
    setFingerprint(withContext(Dispatchers.IO) {
        // Reads at most 256 KiB of the document; the stream is closed before the import.
        activity.contentResolver.openInputStream(uri)?.use { input ->
            input.readBytesBounded(262144)
        }?.let { bytes ->
            try {
                app.settings.importCertificate(bytes, password)
                app.settings.certificateFingerprint()
            } finally {
                // The certificate bytes are zeroed whether the import succeeds or throws.
                bytes.fill(0)
            }
        } ?: error("No document")
    })
    setError(null)
    closeDialog()
} catch (error: CancellationException) {
    // Cancellation is rethrown so the coroutine stops instead of showing the import error.
    throw error
} catch (_: Exception) {
    setError("Сертификат не импортирован. Проверьте пароль, срок действия, размер и наличие серверного ключа.")
    closeDialog()
} finally {
    // The password is wiped and the busy flag cleared on every path, including cancellation.
    password.fill('\u0000')
    setBusy(false)
} }
