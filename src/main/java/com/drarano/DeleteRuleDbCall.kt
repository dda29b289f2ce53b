package com.drarano

import com.drarano.db.AppDatabase
import com.drarano.db.profile.NetworkRule

/** Database part of deleting a rule; runs off the main thread. */
internal suspend fun deleteRuleDbCall(activity: NetworkRulesActivity, rule: NetworkRule) {
    // Must run off the main thread; deleteRuleWork calls it inside Dispatchers.IO.
    AppDatabase.get(activity).networkRuleDao().delete(rule)
}
