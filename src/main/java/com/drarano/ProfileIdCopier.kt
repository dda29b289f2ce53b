/*
 * Maps an entry to a copy with its profile id replaced; passing null clears it.
 */
package com.drarano

import com.drarano.db.ConfigEntry

private class ProfileIdCopier(private val profileId: Long?) : (ConfigEntry) -> ConfigEntry {
    override fun invoke(it: ConfigEntry): ConfigEntry = it.copy(profileId = profileId)
}
