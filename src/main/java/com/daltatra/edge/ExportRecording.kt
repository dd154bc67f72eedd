/*
 * Copies an archived recording into a user-chosen document on the IO dispatcher, failing when the
 * recording is gone or the document cannot be opened.
 */
package com.daltatra.edge

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportRecording(
    app: EdgeApplication,
    recordId: String,
    activity: MainActivity,
    uri: Uri,
    expectedBytes: Long,
) = withContext(Dispatchers.IO) {
    val source = checkNotNull(app.archive.file(recordId)) { "Recording expired" }
    source.inputStream().use { input ->
        val output = activity.contentResolver.openOutputStream(uri, "wt")
        checkNotNull(output) { "Document unavailable" }.use { stream ->
            check(input.copyTo(stream) == expectedBytes)
            stream.flush()
        }
    }
}
