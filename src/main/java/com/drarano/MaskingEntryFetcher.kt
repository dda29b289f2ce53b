/*
 * Reads the given entry's stored row again by its id; the result can be null.
 */
package com.drarano

import com.drarano.db.ConfigEntry

private class MaskingEntryFetcher(
    private val activity: EditConfigActivity,
    private val entry: ConfigEntry,
) {
    suspend fun fetch(): ConfigEntry? = activity.db.configDao().getById(entry.id)
}
