/*
 * Creates a per-connection profile owned by the entry, saves it with no actions, binds the entry
 * to it and opens ProfileEditActivity on it. The steps run in order, so the editor opens only
 * after the bind has finished.
 */
package com.drarano

import android.content.Intent

import com.drarano.db.ConfigEntry
import com.drarano.db.profile.Profile
import com.drarano.db.profile.ProfileRepository
import com.drarano.db.profile.ProfileScope

internal class CreateProfileAction(
    private val repository: ProfileRepository,
    private val entry: ConfigEntry,
    private val activity: EditConfigActivity,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val newProfile = Profile(
            name = "Профиль для ${entry.name}",
            scope = ProfileScope.PER_CONNECTION,
            ownerConnectionId = entry.id,
        )
        // Both the bind and the editor extra use the id from the returned result rather than from
        // newProfile.
        val created = repository.createWithActions(newProfile, emptyList())
        activity.bind(entry, created.profile.id)
        activity.startActivity(
            Intent(activity, ProfileEditActivity::class.java)
                .putExtra("profile_id", created.profile.id),
        )
    }
}

/** Creates a per-connection profile for the entry, binds it and opens its editor. */
internal suspend fun createConnectionProfile(repository: ProfileRepository, entry: ConfigEntry, activity: EditConfigActivity) =
    CreateProfileAction(repository, entry, activity)()
