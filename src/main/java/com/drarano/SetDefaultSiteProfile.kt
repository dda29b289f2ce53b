/*
 * Sets the chosen site profile as default, then redraws both default-profile rows.
 */
package com.drarano

import android.widget.TextView
import com.drarano.db.appsplit.AppSplitProfileRepository
import com.drarano.db.profile.Profile
import com.drarano.db.profile.ProfileRepository

/** Делает выбранный профиль сайтов профилем по умолчанию и обновляет строки */
internal suspend fun MainActivity.setDefaultSiteProfile(
    siteRepo: ProfileRepository,
    all: List<Profile>,
    which: Int,
    rowApp: TextView,
    rowSite: TextView,
    appRepo: AppSplitProfileRepository,
) {
    // which indexes into all, so it must be a position in the list the user picked from.
    siteRepo.setDefault(all[which].id)
    // The rows are refreshed only after setDefault returns, so they show the new default.
    showDefaultProfilesPopupRefresh(this, rowApp, rowSite, appRepo, siteRepo)
}
