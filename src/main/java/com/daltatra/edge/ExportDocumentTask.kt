/*
 * Runs the recording export on the IO dispatcher and reports the outcome through the caller's
 * callbacks: success clears the error and shows a toast, any other failure sets an error message,
 * and busy is always cleared.
 */
package com.daltatra.edge

import android.net.Uri
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportDocumentTask(
    activity: MainActivity, app: EdgeApplication, recordId: String, destination: Uri,
    expectedBytes: Long, setError: (String?) -> Unit, setBusy: (Boolean) -> Unit
) {
    try {
        withContext(Dispatchers.IO) { exportRecording(app, recordId, activity, destination, expectedBytes) }
        setError(null)
        Toast.makeText(activity, "Запись сохранена в выбранный файл", Toast.LENGTH_LONG).show()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        setError("Экспорт не завершён. Проверьте место назначения; созданный файл может быть неполным.")
    } finally { setBusy(false) }
}
