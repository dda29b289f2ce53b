/*
 * Looks up the entry again by its id through the config DAO; the result is nullable.
 */
package com.drarano

import com.drarano.db.ConfigEntry

private class MaskingStillThereFetcher(
    private val activity: EditConfigActivity,
    private val entry: ConfigEntry,
) {
    suspend fun fetch(): ConfigEntry? = activity.db.configDao().getById(entry.id)
}
