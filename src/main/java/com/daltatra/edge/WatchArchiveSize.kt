package com.daltatra.edge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun CoroutineScope.watchArchiveSize(
    app: EdgeApplication,
    active: Boolean,
    setBytes: (Long) -> Unit,
    setError: (String?) -> Unit,
) {
    // active is this run's foreground flag; the caller restarts the watch when it changes.
    while (active && isActive) {
        try {
            setBytes(withContext(Dispatchers.IO) { app.archive.totalBytes() })
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed read keeps the last size and polling continues.
            setError("Не удалось прочитать архив на устройстве.")
        }
        // Poll the archive size every two seconds while in the foreground
        delay(2000L)
    }
}
