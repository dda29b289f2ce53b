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
        val commit = this
        // Tied to the activity lifecycle. If it is cancelled before the IO write runs, the rule is
        // not saved.
        commit.activity.lifecycleScope.launch { saveRuleWork(commit.activity, commit.existing, commit.rule) }
    }
}
