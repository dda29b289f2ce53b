package com.drarano

import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigSnapshot

// Reads the current database row for the snapshot's entry.
internal suspend fun fetchConfigEntry(service: TunVpnService, snapshot: ConfigSnapshot): ConfigEntry? =
    service.db.configDao().getById(snapshot.entry.id)
