/*
 * Loads the edge config, then the TLS fingerprint, on the IO dispatcher, reporting each outcome
 * through the given setters.
 */
package com.daltatra.edge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun loadEdgeConfig(
    app: EdgeApplication,
    setConfig: (EdgeConfig?) -> Unit,
    setFingerprint: (String) -> Unit,
    setError: (String?) -> Unit,
    setLoadError: (Boolean) -> Unit,
) {
    // Cleared first so a retry drops the previous failure flag.
    setLoadError(false)
    try {
        setConfig(withContext(Dispatchers.IO) { loadEdgeConfig(app) })
        // A fingerprint failure keeps the loaded config, empties the fingerprint and shows a
        // warning without setting loadError.
        try {
            setFingerprint(withContext(Dispatchers.IO) { readFingerprint(app) })
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            setFingerprint("")
            setError("Не удалось открыть TLS-сертификат. Камеры и настройки сохранены; " +
                "замените сертификат перед включением LAN.")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Only a config load failure reaches here: config becomes null and loadError true.
        setConfig(null)
        setLoadError(true)
    }
}
