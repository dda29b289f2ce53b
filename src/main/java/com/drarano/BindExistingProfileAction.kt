/*
 * Wraps binding an entry to an existing profile's id as a suspend action, which
 * selectCommonProfile builds and runs at once.
 */
package com.drarano

import com.drarano.db.ConfigEntry
import com.drarano.db.profile.Profile

internal class BindExistingProfileAction(
    private val activity: EditConfigActivity,
    private val entry: ConfigEntry,
    private val profile: Profile,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Only the profile's id is passed on.
        activity.bind(entry, profile.id)
    }
}

/** Binds the entry to a common profile. */
internal suspend fun selectCommonProfile(activity: EditConfigActivity, entry: ConfigEntry, profile: Profile) =
    BindExistingProfileAction(activity, entry, profile)()
