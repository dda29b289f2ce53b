package com.drarano

import androidx.lifecycle.lifecycleScope

import com.drarano.db.profile.NetworkRule

import kotlinx.coroutines.launch

/** Launches the rule save in the activity's lifecycle scope. */
internal class RuleEditorCommit(
    private val activity: NetworkRulesActivity,
    private val existing: NetworkRule?,
    private val rule: NetworkRule,
): () -> Unit {
    override fun invoke() {
        // Tied to the activity lifecycle. If it is cancelled before the IO write runs, the rule is
        // not saved.
        activity.lifecycleScope.launch { saveRuleWork(activity, existing, rule) }
    }
}
