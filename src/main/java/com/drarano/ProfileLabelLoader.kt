package com.drarano

import com.drarano.db.ConfigEntry

private class ProfileLabelLoader(
    private val entry: ConfigEntry,
    private val activity: EditConfigActivity,
) {
    /**
     * Default shared label if the id is null, the profile is missing, or its name is null.
     */
    suspend fun load(): String =
        entry.profileId?.let { profileId ->
            activity.db.profileDao().getById(profileId)?.name?.let { "Профиль: $it" }
        } ?: "По умолчанию (общий)"
}

/** Label of the entry's tunneling profile; call it off the main thread. */
internal suspend fun profileLabel(entry: ConfigEntry, activity: EditConfigActivity): String =
    ProfileLabelLoader(entry, activity).load()
