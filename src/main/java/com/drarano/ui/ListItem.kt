package com.drarano.ui

import com.drarano.db.ConfigEntry
import com.drarano.db.Engine
import com.drarano.dto.ProfileItem

/**
 * Model for the flat adapter list: either a group or a server.
 */
sealed class ListItem {

    /**
     * @param entry    The group's config entry.
     * @param expanded True while the group is open.
     * @param server   Optional server attached to the group.
     */
    data class Group(
        val entry: ConfigEntry,
        var expanded: Boolean = false,
        val server: Server? = null
    ) : ListItem()

    /**
     * @param entryId    Id of the server entry.
     * @param hasHistory True if the item has history.
     * @param profile    The full profile DTO.
     * @param orphan     True when this server has no parent group.
     */
    data class Server(
        val entryId: Long,
        val name: String,
        val isAlive: Boolean,
        val hasHistory: Boolean = false,
        val profile: ProfileItem,
        val groupEntry: ConfigEntry,
        val resolvedEngine: Engine,
        var tcpPingMs: Long? = null,
        var connected: Boolean = false,
        val orphan: Boolean = false
    ) : ListItem()
}
