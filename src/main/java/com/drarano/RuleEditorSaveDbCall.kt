package com.drarano

import com.drarano.db.AppDatabase
import com.drarano.db.profile.NetworkRule

/** Database part of saving a rule: inserts a new rule or updates an existing one. */
internal suspend fun saveRuleDbCall(activity: NetworkRulesActivity, existing: NetworkRule?, rule: NetworkRule) {
    val dao = AppDatabase.get(activity).networkRuleDao()
    // Null means insert. Only rule is written; existing just selects insert versus update.
    if (existing == null) {
        dao.insert(rule)
    } else {
        dao.update(rule)
    }
}
