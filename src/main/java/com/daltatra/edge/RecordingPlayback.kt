/*
 * Looks up an archived recording's file on the IO dispatcher, then either hands a playback request
 * to the caller or reports an error through the callback.
 */
package com.daltatra.edge

import android.net.Uri

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openRecording(
    record: RecordingRecord,
    app: EdgeApplication,
    setError: (String?) -> Unit,
    setPlayback: (EdgePlayback) -> Unit,
) {
    // Lookup failures other than cancellation report a generic error and return early.
    val file = try {
        withContext(Dispatchers.IO) { app.archive.file(record.id) }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        setError("Не удалось открыть запись.")
        return
    }
    runCatching {
        if (file == null) {
            // A null lookup result reports a missing recording instead of starting playback.
            setError("Запись уже удалена по правилам хранения или недоступна.")
            return@runCatching
        }
        setError(null)
        setPlayback(EdgePlayback(record.cameraName, Uri.fromFile(file), false))
    }.onFailure { error ->
        if (error is CancellationException || error !is Exception) throw error
        setError("Не удалось открыть запись.")
    }
}
