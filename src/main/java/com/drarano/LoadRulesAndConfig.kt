package com.drarano

import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.profile.NetworkRule

/** Reads all network rules and all config entries from the database. */
internal suspend fun loadRulesAndConfig(activity: NetworkRulesActivity): Pair<List<NetworkRule>, List<ConfigEntry>> {
    val db = AppDatabase.get(activity)
    // Rules come first in the pair and config entries second; callers rely on that order.
    return db.networkRuleDao().listAll() to db.configDao().getAll()
}
