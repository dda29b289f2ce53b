package com.drarano

import com.drarano.db.ConfigEntry

/** Ссылка на [MainActivity.persistAddedConfig] для callback листа добавления. */
class ReattachAddSheetCallback(private val activity: MainActivity) : (ConfigEntry) -> Unit {
    /**
     * Each entry from the add sheet goes to the activity unchanged.
     */
    override fun invoke(entry: ConfigEntry) {
        activity.persistAddedConfig(entry)
    }
}
