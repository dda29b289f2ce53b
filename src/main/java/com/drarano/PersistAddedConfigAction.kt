package com.drarano

import com.drarano.db.ConfigEntry
import com.drarano.ui.ListItem

/** Раскрывает группу добавленной записи с присвоенным ей id. */
class PersistAddedConfigAction(
    private val entry: ConfigEntry,
    private val id: Long,
    private val activity: MainActivity,
) {
    fun run() {
        // The entry's id is replaced by the assigned one before toggling its group.
        activity.toggleGroup(ListItem.Group(entry.copy(id = id), false))
    }
}
