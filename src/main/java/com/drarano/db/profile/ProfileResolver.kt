/*
 * Loads a profile with its actions for a config entry, trying the entry's own profile first and
 * otherwise the profile from getDefault. It returns null when there is no default or the default
 * cannot be loaded. Both resolve methods follow this order and differ only in how they get the
 * entry. cleanForBundledRouting works apart from them and filters an already resolved profile.
 */
package com.drarano.db.profile

import android.content.Context
import android.util.Log
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import java.util.Locale

/**
 * Loads the [ProfileWithActions] for a config entry, falling back to the default profile.
 */
object ProfileResolver {
    private const val TAG = "ProfileResolver"

    suspend fun resolve(db: AppDatabase, entryId: Long): ProfileWithActions? {
        val repo = ProfileRepository(db, db.profileDao())
        // Ids of zero or below skip the entry lookup and go straight to the default profile.
        if (entryId > 0) {
            val entry = db.configDao().getById(entryId)
            // A missing entry, a null profileId, or a profile that fails to load all fall through
            // to the default.
            entry?.profileId?.let { profileId ->
                repo.getWithActions(profileId)?.let { return it }
            }
        }
        val default = db.profileDao().getDefault() ?: return null
        return repo.getWithActions(default.id)
    }

    /**
     * Same fallback as resolve, but the caller passes the loaded entry, which may be null.
     */
    suspend fun resolveFromEntry(db: AppDatabase, entry: ConfigEntry?): ProfileWithActions? {
        val repo = ProfileRepository(db, db.profileDao())
        entry?.profileId?.let { profileId ->
            repo.getWithActions(profileId)?.let { return it }
        }
        val default = db.profileDao().getDefault() ?: return null
        return repo.getWithActions(default.id)
    }

    /**
     * Drops GEO targets with a bundled source whose key is not present in the bundled
     * geosite/geoip data. Returns the original profile when nothing was dropped.
     */
    fun cleanForBundledRouting(
        context: Context,
        profile: ProfileWithActions
    ): ProfileWithActions {
        val siteKeys = BundledGeoCategories.set(context)
        val ipKeys = BundledGeoCategories.ipSet(context)
        var dropped = false
        val actions = profile.actions.map { action ->
            val kept = action.targets.filter { t ->
                if (t.targetType == TargetType.GEO && t.geoSource == GeoSource.BUNDLED) {
                    // A missing kind is treated as a geosite key
                    val kind = t.geoKind ?: GeoKind.SITE
                    val keys = if (kind == GeoKind.IP) ipKeys else siteKeys
                    // Values are lowercased with Locale.ROOT, so a value of 'CN' is kept when the
                    // set holds 'cn'.
                    val known = keys.contains(t.value.lowercase(Locale.ROOT))
                    if (!known) {
                        val file = if (kind == GeoKind.IP) "geoip.dat" else "geosite.dat"
                        Log.w(TAG, "Dropping GEO BUNDLED target '${t.value}' \u2014 not in bundled $file")
                        dropped = true
                    }
                    known
                } else {
                    true
                }
            }
            // An action is copied only when it lost a target, and the profile is copied only if
            // something was dropped.
            if (kept.size != action.targets.size) action.copy(targets = kept) else action
        }
        return if (dropped) profile.copy(actions = actions) else profile
    }
}
