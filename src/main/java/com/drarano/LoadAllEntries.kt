package com.drarano

import com.drarano.db.ConfigEntry
import kotlinx.coroutines.flow.first

/** First emission of all config entries. */
internal suspend fun MainActivity.loadAllEntries(): List<ConfigEntry> {
    val dao = db.configDao()
    // Suspends until the first emission, then stops collecting. Later changes are not seen.
    return dao.getAllFlow().first()
}
