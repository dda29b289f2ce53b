/*
 * Reads a picked file off the main thread, sends its text to the JSON backup importer or the
 * plain-text importer, and shows a toast with the result.
 */
package com.drarano

import android.net.Uri
import android.widget.Toast

import com.drarano.dnsresolve.AppFetch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Распознаёт тип файла (полный бэкап JSON / обычный текст) и восстанавливает. */
internal suspend fun importPickedFile(activity: MainActivity, uri: Uri) {
        val text = withContext(Dispatchers.IO) { ImportListReadSuspend(activity, uri)() }
        // Null or blank text stops the import here, so no importer runs.
        if (text.isNullOrBlank()) {
                Toast.makeText(activity, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
                return
        }
        // Leading whitespace is skipped, so an opening brace as the first visible character
        // selects the JSON importer.
        val result = if (text.trimStart().startsWith("{")) {
                ConfigBackup.importJsonBackup(activity.applicationContext, activity.db, text)
        } else {
                ConfigBackup.importPlainText(
                        activity.applicationContext,
                        activity.db,
                        text,
                        AppFetch.forApp(activity),
                )
        }
        activity.showImportToast(result)
    }
