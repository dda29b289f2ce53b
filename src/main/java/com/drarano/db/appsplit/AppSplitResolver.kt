package com.drarano.db.appsplit

import com.drarano.db.AppDatabase

/**
 * Pure resolver: given a AppDatabase + an entryId, return the profile
 * that should drive routing.
 *
 * Resolution order:
 *   1. The entry's [ConfigEntry.appSplitProfileId], if set and the
 *      profile row still exists.
 *   2. The default profile.
 */
object AppSplitResolver {

    suspend fun resolve(db: AppDatabase, entryId: Long): AppSplitProfile? {
        val profileDao = db.appSplitProfileDao()
        // Ids of zero or below never look up an entry and go straight to the default profile.
        if (entryId > 0L) {
            val entry = db.configDao().getById(entryId)
            val pinnedId = entry?.appSplitProfileId
            if (pinnedId != null) {
                // A pinned id whose profile row no longer exists falls through to the default.
                profileDao.getById(pinnedId)?.let { return it }
            }
        }
        return profileDao.getDefault()
    }
}
