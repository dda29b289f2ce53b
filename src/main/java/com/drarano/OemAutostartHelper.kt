package com.drarano

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/**
 * Firmwares that keep their own "autostart" allow-list on top of Android: without that grant a
 * boot receiver or a background start of the app is silently dropped.
 */
object OemAutostartHelper {

    /** Manufacturer → the settings screens of its autostart list, tried in order. */
    private val SCREENS: Map<String, List<ComponentName>> = mapOf(
        "xiaomi" to listOf(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ),
        "huawei" to listOf(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        ),
        "oppo" to listOf(
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        ),
        "vivo" to listOf(
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        ),
        "asus" to listOf(
            ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"),
        ),
        "letv" to listOf(
            ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
        ),
    ).let { base ->
        base + mapOf(
            "redmi" to base.getValue("xiaomi"),
            "poco" to base.getValue("xiaomi"),
            "honor" to base.getValue("huawei"),
            "realme" to base.getValue("oppo"),
            "oneplus" to base.getValue("oppo"),
        )
    }

    private fun screensOfThisDevice(): List<ComponentName> =
        SCREENS[Build.MANUFACTURER.orEmpty().trim().lowercase()].orEmpty()

    /** Whether this device's firmware keeps a separate autostart grant. */
    fun needsOemAutostartGrant(): Boolean = screensOfThisDevice().isNotEmpty()

    /** The firmware's autostart settings screen, or null when none of them is installed. */
    fun openAutostartIntent(ctx: Context): Intent? =
        screensOfThisDevice()
            .map { Intent().setComponent(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            .firstOrNull { ctx.packageManager.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY) != null }
}
