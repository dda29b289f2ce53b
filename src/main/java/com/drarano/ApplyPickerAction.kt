/*
 * Runs the picked action, then reloads the entry and refreshes the activity's profile label so it
 * shows the new binding.
 */
package com.drarano

import com.drarano.db.ConfigEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApplyPickerAction(
    private val actions: List<suspend () -> Unit>,
    private val which: Int,
    private val activity: EditConfigActivity,
    private val entry: ConfigEntry,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // which must be a valid index into actions, or this throws before anything is reloaded.
        actions[which]()
        val fresh = withContext(Dispatchers.IO) { activity.db.configDao().getById(entry.id) }
        if (fresh != null) activity.entry = fresh
        activity.refreshProfileLabel()
    }
}
