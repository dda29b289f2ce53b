/*
 * Maps a config entry to a copy that carries the given new name.
 */
package com.drarano

import com.drarano.db.ConfigEntry

private class NameCopier(private val newName: String) : (ConfigEntry) -> ConfigEntry {
    override fun invoke(it: ConfigEntry): ConfigEntry = it.copy(name = newName)
}
