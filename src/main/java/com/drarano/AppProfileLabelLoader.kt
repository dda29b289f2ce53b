package com.drarano

import com.drarano.db.ConfigEntry

private class AppProfileLabelLoader(
    private val entry: ConfigEntry,
    private val activity: EditConfigActivity,
) {
    /**
     * Default label when the id is null, the profile is missing, or its name is null.
     */
    suspend fun load(): String =
        entry.appSplitProfileId?.let { appProfileId ->
            activity.db.appSplitProfileDao().getById(appProfileId)?.name?.let { "Профиль: $it" }
        } ?: "По умолчанию"
}

/** Label of the entry's per-app profile; call it off the main thread. */
internal suspend fun appProfileLabel(entry: ConfigEntry, activity: EditConfigActivity): String =
    AppProfileLabelLoader(entry, activity).load()
