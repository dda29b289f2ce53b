package com.drarano

import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.Engine
import com.drarano.dto.ProfileItem
import com.drarano.engine.LiftAssembly
import com.drarano.engine.LiftSnapshot
import com.drarano.ui.ListItem

// Сборка решения о соединении для сервера через `LiftAssembly.assemble`
// с источниками, полученными из `LiftAssembly.sourcesFor`.
suspend fun connectServerOutcome(
    server: ListItem.Server, entry: ConfigEntry, profile: ProfileItem, engine: Engine,
    snapshot: LiftSnapshot, activity: MainActivity,
): LiftAssembly.Outcome {
    // Both the input and the sources are keyed by server.entryId. Only a RAW_CONFIG entry is
    // passed as rawEntry, and shareSuppressed is always false here.
    return LiftAssembly.assemble(
        LiftAssembly.Input(
            entryId = server.entryId,
            entryName = server.name,
            isAlive = server.isAlive,
            // Запись передаётся только если это RAW_CONFIG, иначе null.
            rawEntry = entry.takeIf { it.type == ConfigType.RAW_CONFIG },
            profile = profile,
            engine = engine,
            snapshot = snapshot,
            shareSuppressed = false,
        ),
        LiftAssembly.sourcesFor(activity, server.entryId),
    )
}
