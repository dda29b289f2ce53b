/*
 * Performs the same bind as BindExistingProfileAction, as a separate suspend action that
 * selectConnectionProfile builds and invokes at once.
 */
package com.drarano

import com.drarano.db.ConfigEntry
import com.drarano.db.profile.Profile

internal class BindExistingProfileAction2(
    private val activity: EditConfigActivity,
    private val entry: ConfigEntry,
    private val profile: Profile,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Delegates to the activity's bind with the profile's id; the rest of the profile is not
        // used.
        activity.bind(entry, profile.id)
    }
}

/** Binds the entry to one of its own per-connection profiles. */
internal suspend fun selectConnectionProfile(activity: EditConfigActivity, entry: ConfigEntry, profile: Profile) =
    BindExistingProfileAction2(activity, entry, profile)()
