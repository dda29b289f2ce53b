package com.drarano

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * decide and decideTouchscreen take plain values, so the rules can be checked without a Context.
 */
object DeviceForm {

    /**
     * Признак телевизора или приставки. Решение принимает [decide] по типу интерфейса
     * и системным признакам устройства.
     */
    fun isTelevision(ctx: Context): Boolean {
        val pm = ctx.packageManager
        // One signal is enough. A device without the touchscreen feature counts as a television
        // even when its UI mode is normal.
        return decide(
            uiModeType = uiModeType(ctx),
            hasLeanbackFeature = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
            hasTelevisionFeature = pm.hasSystemFeature("android.hardware.type.television"),
            hasTouchscreen = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN),
        )
    }

    /** Наличие сенсорного экрана по системному признаку. */
    fun hasTouchscreen(ctx: Context): Boolean =
        decideTouchscreen(ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))

    /** Тип интерфейса из [UiModeManager], а без него — из конфигурации ресурсов. */
    private fun uiModeType(ctx: Context): Int {
        val mgr = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // The mask keeps only the type bits of uiMode and drops the night-mode bits. It is used
        // only when the service is unavailable.
        return mgr?.currentModeType ?: (ctx.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK)
    }

    /**
     * Телевизор, если тип интерфейса [Configuration.UI_MODE_TYPE_TELEVISION], есть признак Leanback
     * или телевизора, либо нет сенсорного экрана.
     */
    fun decide(
        uiModeType: Int,
        hasLeanbackFeature: Boolean,
        hasTelevisionFeature: Boolean,
        hasTouchscreen: Boolean,
    ): Boolean = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION
        || hasLeanbackFeature
        || hasTelevisionFeature
        || !hasTouchscreen

    /** Решение о сенсорном экране совпадает с системным признаком. */
    fun decideTouchscreen(hasTouchscreenFeature: Boolean): Boolean = hasTouchscreenFeature
}
