/*
 * Wraps MainActivity.persistAddedConfig as a (ConfigEntry) -> Unit function object.
 */
package com.drarano

import com.drarano.db.ConfigEntry

internal class AddSheetPersister(
    private val receiver: MainActivity,
) : (ConfigEntry) -> Unit {
    override fun invoke(entry: ConfigEntry) {
        receiver.persistAddedConfig(entry)
    }
}
