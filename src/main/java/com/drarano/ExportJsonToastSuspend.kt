/*
 * Writes backup text to a Uri on the IO dispatcher, then shows a short toast telling the user
 * whether the write succeeded.
 */
package com.drarano

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportJsonToastSuspend(
    private val activity: MainActivity,
    private val uri: Uri,
    private val content: String,
) {
    suspend operator fun invoke() {
        val ok = withContext(Dispatchers.IO) {
            ExportJsonWriteSuspend(activity, uri, content)()
        }
        // Runs back in the caller's context once the write has finished.
        Toast.makeText(
            activity,
            if (ok) "Бэкап сохранён" else "Ошибка записи файла",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
