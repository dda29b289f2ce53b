package com.drarano

import com.drarano.db.AppDatabase
import com.drarano.db.profile.NetworkRule

/**
 * Renumber the rules' [NetworkRule.orderIndex] to match [snapshot]'s order, updating only the rows
 * whose index changed. Blocking database work; call it off the main thread.
 */
fun persistRuleOrder(activity: NetworkRulesActivity, snapshot: List<NetworkRule>) {
    val dao = AppDatabase.get(activity).networkRuleDao()
    // The position in the snapshot becomes orderIndex, so moving the third rule to the top
    // rewrites only the first three rows.
    snapshot.forEachIndexed { index, rule ->
        if (rule.orderIndex != index) dao.update(rule.copy(orderIndex = index))
    }
}
