package com.drarano

import com.drarano.db.profile.NetworkRule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes the rule on the IO dispatcher, then reloads the list. */
internal suspend fun deleteRuleWork(activity: NetworkRulesActivity, rule: NetworkRule) {
    withContext(Dispatchers.IO) { deleteRuleDbCall(activity, rule) }
    // Runs only after the IO block returns, so the reload sees the deletion.
    activity.load()
}
