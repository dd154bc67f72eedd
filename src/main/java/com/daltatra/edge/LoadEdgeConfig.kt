package com.daltatra.edge

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun loadEdgeConfig(
    loadError: MutableState<Boolean>,
    app: EdgeApplication,
    config: MutableState<EdgeConfig?>,
    fingerprint: MutableState<String>,
    localError: MutableState<String>,
) {
    loadError.value = false
    try {
        config.value = withContext(Dispatchers.IO) { app.config() }
        // A fingerprint failure is caught here so the loaded config is kept; only a config failure
        // clears config and sets loadError.
        try {
            fingerprint.value = withContext(Dispatchers.IO) { app.fingerprint() }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            fingerprint.value = ""
            localError.value = "Не удалось открыть TLS-сертификат. Камеры и настройки сохранены; " +
                "замените сертификат перед включением LAN."
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so leaving the screen is not shown as a load error.
        throw e
    } catch (_: Exception) {
        config.value = null
        loadError.value = true
    }
}
