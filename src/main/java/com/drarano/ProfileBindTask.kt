package com.drarano

import com.drarano.db.ConfigEntry

/**
 * run is a suspend function, so callers need a coroutine.
 */
class ProfileBindTask(private val activity: EditConfigActivity, private val entry: ConfigEntry) {
    suspend fun run() {
        activity.bind(entry, null)
    }
}

/** Binds the entry back to the default profile. */
internal suspend fun selectDefaultProfile(activity: EditConfigActivity, entry: ConfigEntry) =
    ProfileBindTask(activity, entry).run()
