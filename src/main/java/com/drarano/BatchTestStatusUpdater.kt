package com.drarano

import com.drarano.ui.ListItem

/** Записывает результат теста сервера обратно в сохранённую запись. */
class BatchTestStatusUpdater(private val activity: MainActivity, private val server: ListItem.Server, private val connected: Boolean) {
    suspend fun update() {
        // Stores the test outcome by entry id; false marks the entry not alive.
        activity.db.configDao().updateIsAlive(server.entryId, connected)
    }
}
