package com.drarano

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import com.drarano.db.SettingsStore

/**
 * Battery-optimization state. Android throttles background apps through
 * several independent mechanisms, so we probe the actionable signals:
 *  - Doze exemption (PowerManager.isIgnoringBatteryOptimizations).
 *  - App Standby bucket + background restriction (API 28+).
 */
object BatteryOptimization {

    private const val TAG = "BatteryOptimization"

    /** True if the app is exempt from battery optimization (Doze exemption). */
    fun isWhitelisted(ctx: Context): Boolean {
        // Before API 23 there is no Doze, so every app counts as exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        // Without a PowerManager the app is reported as exempt, so shouldWarn stays false.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /**
     * True when the system is restricting this app's background activity
     * (API 28+). Falls back to false if the query fails.
     */
    fun isBackgroundRestricted(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // A query that throws reads as unrestricted, which leans toward not warning.
        return runCatching { am.isBackgroundRestricted }.getOrDefault(false)
    }

    /** App Standby bucket (API 28+): >= RARE (40) means throttled. */
    private fun standbyBucket(ctx: Context): Int {
        // Below API 28 there are no standby buckets; reporting ACTIVE keeps the bucket test in
        // shouldWarn false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return UsageStatsManager.STANDBY_BUCKET_ACTIVE
        val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            ?: return UsageStatsManager.STANDBY_BUCKET_ACTIVE
        return runCatching { usm.appStandbyBucket }.getOrDefault(UsageStatsManager.STANDBY_BUCKET_ACTIVE)
    }

    /**
     * Whether to surface the battery-optimization warning. Warns only when the
     * app is not Doze-whitelisted AND either background activity is restricted
     * or the standby bucket is RARE or worse.
     */
    fun shouldWarn(ctx: Context): Boolean {
        // isWhitelisted already returns true below API 23; this check just skips the probes there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        if (isWhitelisted(ctx)) return false
        val bgRestricted = isBackgroundRestricted(ctx)
        val bucket = standbyBucket(ctx)
        // Bucket values grow with throttling, so >= RARE also matches RESTRICTED (45) on API 30+.
        val warn = bgRestricted || bucket >= UsageStatsManager.STANDBY_BUCKET_RARE
        Log.d(TAG, "battery shouldWarn=$warn (bgRestricted=$bgRestricted bucket=$bucket)")
        return warn
    }

    /**
     * Whether to show the OEM autostart guide. Shown only when ALL of: the OEM
     * needs an autostart grant, we observed the freeze symptom on this install,
     * and the user hasn't already dismissed it.
     */
    fun shouldShowOemGuide(ctx: Context): Boolean {
        if (!OemAutostartHelper.needsOemAutostartGrant()) return false
        val frozenObserved = SettingsStore.oemFreezeObserved(ctx)
        // The freeze must have been seen on this install; needing the grant alone is not enough.
        return frozenObserved && !SettingsStore.oemGuideDismissed(ctx)
    }

    /**
     * Launch the system prompt for the Doze whitelist. Prefers
     * REQUEST_IGNORE_BATTERY_OPTIMIZATIONS; falls back to the global
     * battery-optimization list (user targets Shimmer manually).
     */
    fun requestWhitelist(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val pkg = ctx.packageName
        // FLAG_ACTIVITY_NEW_TASK is needed because ctx may be a non-Activity context.
        val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:$pkg"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // startActivity throws when nothing handles the intent. A failing fallback is also
        // swallowed, so this method never throws.
        if (runCatching { ctx.startActivity(direct) }.isFailure) {
            // Direct intent unavailable — open the global list.
            runCatching {
                ctx.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }
}
