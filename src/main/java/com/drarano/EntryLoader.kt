/*
 * Reads one config entry from the database by its id; the result is nullable.
 */
package com.drarano

import com.drarano.db.ConfigEntry

private class EntryLoader(
    private val activity: EditConfigActivity,
    private val entryId: Long,
) {
    suspend fun load(): ConfigEntry? = activity.db.configDao().getById(entryId)
}
