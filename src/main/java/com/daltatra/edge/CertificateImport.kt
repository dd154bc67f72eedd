package com.daltatra.edge

import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importCertificate(
    activity: MainActivity, uri: Uri, app: EdgeApplication, password: CharArray,
    fingerprint: MutableState<String>, localError: MutableState<String?>,
    certificateUri: MutableState<Uri?>, busy: MutableState<Boolean>,
) { try {
    // A null stream reaches error(), and the generic import message below reports it.
    fingerprint.value = withContext(Dispatchers.IO) {
        // Reads at most 256 KiB of the document; the stream is closed before the import.
        activity.contentResolver.openInputStream(uri)?.use { input ->
            readBytesBounded(input, 262144)
        }?.let { bytes ->
            try {
                app.settings.importCertificate(bytes, password)
                app.settings.certificateFingerprint()
            } finally {
                // The certificate bytes are zeroed whether the import succeeds or throws.
                bytes.fill(0)
            }
        } ?: error("No document")
    }
    localError.value = null
    certificateUri.value = null
} catch (error: CancellationException) {
    throw error
} catch (_: Exception) {
    localError.value = "Сертификат не импортирован. Проверьте пароль, срок действия, размер и наличие серверного ключа."
    certificateUri.value = null
} finally {
    // This runs on success, failure and cancellation, so the password is always cleared and busy
    // is always reset.
    password.fill('\u0000')
    busy.value = false
} }
