/*
 * Shows a list of app-split profiles; picking one makes it the default and refreshes both
 * default-profile rows.
 */
package com.drarano

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.drarano.db.appsplit.AppSplitProfileRepository
import com.drarano.db.profile.ProfileRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Диалог: какой профиль приложения использовать по умолчанию */
internal suspend fun MainActivity.showDefaultAppProfilesDialog(
    appRepo: AppSplitProfileRepository,
    rowApp: TextView,
    rowSite: TextView,
    siteRepo: ProfileRepository,
) {
    // The profiles are loaded on the IO dispatcher.
    val all = withContext(Dispatchers.IO) { appRepo.getAll() }
    // If there are no profiles, no dialog appears.
    if (all.isEmpty()) return
    val currentId = all.firstOrNull { it.isDefault }?.id
    // For example, if "Work" is the default, its entry reads "Work  ✓". Only the first profile
    // with isDefault gets the mark.
    val names = all.map { p -> p.name + if (currentId != null && p.id == currentId) "  ✓" else "" }.toTypedArray()
    AlertDialog.Builder(this)
        .setTitle("Профиль приложений по умолчанию")
        .setItems(names) { _, which ->
            lifecycleScope.launch {
                // The click listener cannot suspend, so the update runs in a new lifecycleScope
                // coroutine. which lines up with all because names was mapped from it in the same
                // order.
                appRepo.setDefault(all[which].id)
                showDefaultProfilesPopupRefresh(this@showDefaultAppProfilesDialog, rowApp, rowSite, appRepo, siteRepo)
            }
        }
        .setNegativeButton("Отмена", null)
        .show()
}
