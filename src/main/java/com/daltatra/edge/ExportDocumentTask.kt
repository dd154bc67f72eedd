package com.daltatra.edge

import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun exportDocumentTask(
    activity: MainActivity, app: EdgeApplication, recordId: String, uri: android.net.Uri,
    expectedBytes: Long, localError: MutableState<String?>, exportBusy: MutableState<Boolean>
) {
    // The busy flag is cleared on success, failure and cancellation alike.
    try {
        withContext(Dispatchers.IO) { exportDocumentWriter(app, recordId, activity, uri, expectedBytes) }
        Toast.makeText(activity, "Запись сохранена в выбранный файл", Toast.LENGTH_LONG).show()
    } catch (error: CancellationException) {
        // Rethrow cancellation so the coroutine stops normally instead of being reported as a
        // failed export.
        throw error
    } catch (_: Exception) {
        localError.value = "Экспорт не завершён. Проверьте место назначения; созданный файл может быть неполным."
    } finally { exportBusy.value = false }
}
