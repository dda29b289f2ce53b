package com.drarano

import com.drarano.db.ConfigEntry
import com.drarano.widget.ShimmerWidgetProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private class DeleteConfigEntry(
    private val activity: EditConfigActivity,
    private val entry: ConfigEntry,
) {
    suspend fun execute() {
        // Удаление идёт через NonCancellable, чтобы не прервать запись в БД.
        withContext(NonCancellable + Dispatchers.IO) {
            activity.db.configDao().delete(entry)
            activity.db.configDao().deleteChildren(entry.id)
            // Runs after the delete, so widgets no longer show the removed entry.
            ShimmerWidgetProvider.refreshAll(activity.applicationContext)
        }
        // Reached only after both the delete and the widget refresh complete.
        activity.finish()
    }
}

/** Deletes the entry and closes the editor. */
internal suspend fun deleteConfigEntry(activity: EditConfigActivity, entry: ConfigEntry) =
    DeleteConfigEntry(activity, entry).execute()
