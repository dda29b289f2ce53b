/*
 * Writes a new name into the stored row for the entry's id through the activity's rewriteRow,
 * copying the row with only the name changed.
 */
package com.drarano

import com.drarano.db.ConfigEntry

class SaveNameTask(private val activity: EditConfigActivity, private val entry: ConfigEntry, private val newName: String) {
    suspend fun run() {
        activity.rewriteRow(entry.id) { it.copy(name = newName) }
    }
}

/** Stores the new name of the entry. */
internal suspend fun saveNameEntry(activity: EditConfigActivity, entry: ConfigEntry, newName: String) =
    SaveNameTask(activity, entry, newName).run()
