package com.drarano

import com.drarano.db.ConfigEntry
import kotlinx.coroutines.flow.FlowCollector

/** Перестраивает плоский список на каждый новый список записей. */
class ConfigEntryCollector(private val activity: MainActivity) : FlowCollector<List<ConfigEntry>> {
    override suspend fun emit(value: List<ConfigEntry>) {
        // Each emission carries the full list, so it is rebuilt whole every time.
        activity.rebuildFlatList(value)
    }
}
