/*
 * Loads the app-split profiles on the IO dispatcher and lists them in a dialog with a check mark
 * on the entry's current one. On a tap it stores the chosen id, reloads the row and refreshes the
 * activity's label.
 */
package com.drarano

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.drarano.db.ConfigEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppProfilePicker(private val entry: ConfigEntry, private val activity: EditConfigActivity) {
    suspend fun run() {
        val profiles = withContext(Dispatchers.IO) { activity.db.appSplitProfileDao().getAll() }
        val items = mutableListOf("По умолчанию${if (entry.appSplitProfileId == null) "  ✓" else ""}")
        // ids runs parallel to items, so a tapped index maps straight to a profile id; index 0 is
        // null, the default choice.
        val ids = mutableListOf<Long?>(null)
        profiles.forEach { p ->
            items.add(p.name + if (entry.appSplitProfileId == p.id) "  ✓" else "")
            ids.add(p.id)
        }
        AlertDialog.Builder(activity)
            .setTitle("Профиль приложений")
            .setItems(items.toTypedArray()) { _, which ->
                activity.lifecycleScope.launch {
                    withContext(Dispatchers.IO) { activity.rewriteRow(entry.id) { it.copy(appSplitProfileId = ids[which]) } }
                    val updated = withContext(Dispatchers.IO) { activity.db.configDao().getById(entry.id) }
                    // If the row can no longer be found, the old entry stays in place.
                    if (updated != null) activity.entry = updated
                    activity.refreshAppProfileLabel()
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}

/** Shows the per-app profile picker for the entry. */
internal suspend fun pickAppProfile(entry: ConfigEntry, activity: EditConfigActivity) =
    AppProfilePicker(entry, activity).run()
