package com.drarano.db.profile

import android.content.Context
import android.util.Log
import com.drarano.SiteRule
import com.drarano.db.AppDatabase
import com.drarano.db.SettingsStore

/**
 * One-time migration from the flat bypass-sites / proxy-sites lists
 * (SettingsStore) to the structured profile system.
 *
 * Reads the existing bypass/proxy site lists and converts them into a
 * single default profile:
 *
 * - bypass-sites (DIRECT entries) → BYPASS action with those targets
 * - proxy-sites (PROXY entries)  → PROXY action with those targets
 * - catch-all PROXY action with an ALL target
 *
 * The migration is guarded by a SharedPreferences flag and is skipped
 * when a default profile already exists.
 */
object ProfileMigration {
    private const val TAG = "ProfileMigration"
    private const val PREFS_NAME = "shimmer_settings"
    private const val KEY_MIGRATED = "profile_migration_v1_done"

    /**
     * Run migration if not yet performed. The work runs on a daemon
     * background thread; the flag is written only on success.
     */
    fun runIfNeeded(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_MIGRATED, false)) return

        // Fire-and-forget on a background thread so the caller does not block on DB.
        val thread = Thread { 
            try {
                val appCtx = context.applicationContext
                migrate(appCtx)
                // Also set when migrate skips for an existing default. apply() writes
                // asynchronously; if the process dies first, the next launch reruns migrate and
                // skips at the default-profile check.
                prefs.edit().putBoolean(KEY_MIGRATED, true).apply()
            } catch (e: Exception) {
                // The flag stays unset, so the migration repeats next launch.
                Log.e(TAG, "Profile migration failed — will retry next launch", e)
            }
        }
        // Daemon, so this thread does not keep the JVM from exiting.
        thread.isDaemon = true
        thread.name = "profile-migration"
        thread.start()
    }

    private fun migrate(context: Context) {
        val db = AppDatabase.get(context)
        val profileDao = db.profileDao()
        val repo = ProfileRepository(db, profileDao)

        // Check if default profile already exists
        val existing = kotlinx.coroutines.runBlocking {
            profileDao.getDefault()
        }
        // Any default profile, migrated or created another way, blocks the import for good once
        // the flag is written.
        if (existing != null) {
            Log.i(TAG, "Default profile already exists, skipping migration")
            return
        }

        // bypassSitesProxy feeds the PROXY action and bypassSitesDirect the BYPASS action.
        val proxyEncoded = SettingsStore.bypassSitesProxy(context)
        val directEncoded = SettingsStore.bypassSitesDirect(context)

        // Decode rules
        val proxyRules = proxyEncoded.mapNotNull { SiteRule.decode(it) }
        val directRules = directEncoded.mapNotNull { SiteRule.decode(it) }

        // Build actions
        val actions = mutableListOf<ActionWithTargets>()

        // BYPASS for direct sites (before any PROXY rules)
        if (directRules.isNotEmpty()) {
            val bypassAction = ProfileAction(
                profileId = 0L,
                action = ActionType.BYPASS,
                orderIndex = 0,
            )
            val bypassTargets = directRules.map { it.toProfileTarget() }
            actions += ActionWithTargets(bypassAction, bypassTargets)
        }

        // PROXY for proxy sites
        if (proxyRules.isNotEmpty()) {
            // orderIndex = actions.size keeps indices contiguous: with both lists filled, BYPASS
            // is 0, PROXY 1 and catch-all 2; with only proxy rules, PROXY is 0 and catch-all 1.
            val proxyAction = ProfileAction(
                profileId = 0L,
                action = ActionType.PROXY,
                orderIndex = actions.size,
            )
            val proxyTargets = proxyRules.map { it.toProfileTarget() }
            actions += ActionWithTargets(proxyAction, proxyTargets)
        }

        // Last action: PROXY all (catch-all)
        val catchAll = ProfileAction(
            profileId = 0L,
            action = ActionType.PROXY,
            orderIndex = actions.size,
        )
        // Added unconditionally, so even empty lists yield a profile with one PROXY action over
        // ALL, evaluated last.
        val catchAllTargets = listOf(ProfileTarget(actionId = 0L, targetType = TargetType.ALL, value = ""))
        actions += ActionWithTargets(catchAll, catchAllTargets)

        // Create default profile
        val defaultProfile = Profile(
            name = "Туннелировать всё",
            scope = ProfileScope.COMMON,
            isDefault = true,
        )

        kotlinx.coroutines.runBlocking {
            repo.createWithActions(defaultProfile, actions)
        }

        Log.i(TAG, "Migrated bypass-sites → default profile: proxy=${proxyRules.size} direct=${directRules.size}")
    }

    /**
     * An exhaustive when with no else: adding a SiteRule subtype fails compilation here until it
     * is mapped.
     */
    private fun SiteRule.toProfileTarget(): ProfileTarget = when (this) {
        is SiteRule.Suffix -> ProfileTarget(actionId = 0L, targetType = TargetType.SUFFIX, value = value)
        is SiteRule.Full -> ProfileTarget(actionId = 0L, targetType = TargetType.FULL, value = value)
        is SiteRule.Keyword -> ProfileTarget(actionId = 0L, targetType = TargetType.KEYWORD, value = value)
        is SiteRule.Regex -> ProfileTarget(actionId = 0L, targetType = TargetType.REGEX, value = value)
        is SiteRule.Cidr -> ProfileTarget(actionId = 0L, targetType = TargetType.CIDR, value = value)
    }
}
