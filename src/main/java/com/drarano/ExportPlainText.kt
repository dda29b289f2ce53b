/*
 * Same flow as the JSON export, but with plain text and a .txt filename.
 */
package com.drarano

internal suspend fun MainActivity.exportPlainText() {
    pendingExportContent = ConfigBackup.exportPlainText(db)
    exportTxtSaver.launch(defaultExportFilename(".txt"))
}
