/*
 * Stores the JSON backup as pending content, then opens the .json save picker.
 */
package com.drarano

internal suspend fun MainActivity.exportJsonBackup() {
    pendingExportContent = ConfigBackup.exportJsonBackup(applicationContext, db)
    exportJsonSaver.launch(defaultExportFilename(".json"))
}
