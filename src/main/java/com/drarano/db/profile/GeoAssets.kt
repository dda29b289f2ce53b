package com.drarano.db.profile

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Tracks which APK version the `<filesDir>/` geo artifacts and the
 * `srs-cache/` were derived from, and wipes them whenever the APK
 * version changes so the next read regenerates them.
 */
object GeoAssets {

    private const val TAG = "GeoAssets"
    private const val PREFS = "geo_assets"
    private const val KEY_VERSION = "apk_version_code"

    /**
     * Files in `<filesDir>/` deleted on a version change. User-imported
     * files such as `custom-geosite.dat` are not in this list.
     */
    private val ASSET_DERIVED = listOf(
        "geoip.dat", "geoip.metadb",
        "geosite.dat", "geosite-ru-only.dat",
        "geoip-ru.srs", "geosite-ru.srs",
        "bundled-geosite.dat", "bundled-geoip.dat",
    )

    /**
     * No-op when the stored version equals the current one. Otherwise
     * deletes the derived files and `srs-cache`, then records the current
     * version; the change is logged only when a version was stored before.
     */
    @Synchronized
    fun invalidateIfApkUpdated(ctx: Context) {
        // @Synchronized serializes concurrent callers, so one version change purges only once.
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val currentVersion = currentVersionCode(ctx)
        // The default -1 marks "never recorded". If the lookup below also fails, it returns -1
        // too, so nothing is purged.
        val storedVersion = prefs.getLong(KEY_VERSION, -1L)

        if (storedVersion == currentVersion) return

        // First install or upgrade — purge derived files + srs cache
        // so the next reads regenerate them.
        val files = ctx.filesDir
        var deleted = 0
        // delete() returns false for a file that is absent, so the count covers only files that
        // existed.
        ASSET_DERIVED.forEach { name ->
            if (File(files, name).delete()) deleted++
        }
        File(files, "srs-cache").deleteRecursively()

        // The version is recorded only after the purge, so a crash before this point repeats the
        // purge on the next call.
        prefs.edit().putLong(KEY_VERSION, currentVersion).apply()
        // This skips the log on first install, where nothing stale could have existed.
        if (storedVersion >= 0L) {
            Log.i(TAG, "APK version $storedVersion -> $currentVersion " +
                "— invalidated $deleted stale geo files + srs-cache")
        }
    }

    private fun currentVersionCode(ctx: Context): Long = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
        else @Suppress("DEPRECATION") pi.versionCode.toLong()
    } catch (e: Exception) {
        Log.w(TAG, "version lookup failed", e)
        -1L
    }
}
