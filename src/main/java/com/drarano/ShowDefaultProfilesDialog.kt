/*
 * Loads the common site profiles on the IO dispatcher, then shows a list dialog with the current
 * default marked. Tapping an entry passes its index to setDefaultSiteProfile in a new coroutine.
 */
package com.drarano

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.drarano.db.appsplit.AppSplitProfileRepository
import com.drarano.db.profile.ProfileRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Диалог выбора профиля сайтов по умолчанию; текущий отмечен галочкой. */
internal fun MainActivity.showDefaultProfilesDialog(profileRepo: ProfileRepository, labelApps: TextView, labelSites: TextView, appRepo: AppSplitProfileRepository) {
    lifecycleScope.launch {
        // first() takes a one-time snapshot of the flow, so the list does not update while the
        // dialog is open.
        val sites = withContext(Dispatchers.IO) { profileRepo.observeCommon().first() }
        // With no profiles, no dialog is shown.
        if (sites.isEmpty()) return@launch

        val currentSiteDefaultId = sites.firstOrNull { it.isDefault }?.id

        // Labels keep the order of sites, so the tapped index points straight back into sites.
        var items = sites.map { it.name + (if (currentSiteDefaultId != null && it.id == currentSiteDefaultId) "  ✓" else "") }.toTypedArray()

        AlertDialog.Builder(this@showDefaultProfilesDialog)
            .setTitle("Профиль сайтов по умолчанию")
            .setItems(items) { _, idx ->
                lifecycleScope.launch {
                    setDefaultSiteProfile(profileRepo, sites, idx, labelApps, labelSites, appRepo)
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}
