/*
 * Suspends while the activity's config DAO returns every stored entry.
 */
package com.drarano

import com.drarano.db.ConfigEntry

class AllEntriesLoader(private val activity: MainActivity) {
    suspend fun load(): List<ConfigEntry> {
        return activity.db.configDao().getAll()
    }
}
