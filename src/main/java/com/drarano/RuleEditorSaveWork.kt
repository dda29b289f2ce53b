package com.drarano

import com.drarano.db.profile.NetworkRule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the rule on the IO dispatcher, reloads the list, and prompts the user
 * if background start is blocked.
 */
internal suspend fun saveRuleWork(activity: NetworkRulesActivity, existing: NetworkRule?, rule: NetworkRule) {
    withContext(Dispatchers.IO) { saveRuleDbCall(activity, existing, rule) }
    // Reload after the IO write so the list includes the saved rule.
    activity.load()
    // Checked only after saving, so the rule stays stored even if the prompt is dismissed.
    if (NetworkRuleBackgroundStart.blocked(activity)) {
        NetworkRuleBackgroundStart.prompt(activity)
    }
}
