package com.daltatra.edge

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun CoroutineScope.watchArchiveSize(
    foreground: MutableState<Boolean>,
    app: EdgeApplication,
    archiveBytes: MutableLongState,
    localError: MutableState<String>,
) {
    // Checked only before each pass, so the loop ends after the current two-second delay once
    // foreground turns false.
    while (foreground.value && isActive) {
        try {
            archiveBytes.longValue = withContext(Dispatchers.IO) { app.archive.totalBytes() }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed read keeps the last size and polling continues.
            localError.value = "Не удалось прочитать архив на устройстве."
        }
        // Poll the archive size every two seconds while in the foreground
        delay(2000L)
    }
}
