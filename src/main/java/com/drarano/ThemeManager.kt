package com.drarano

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.drarano.db.SettingsStore

/**
 * App-wide theme set. Each theme is a `Theme.Shimmer.*` style.
 *
 * Naming: the stored `code` is the style name minus the
 * `Theme.Shimmer.` prefix; the `label` is the human-readable name.
 */
object ThemeManager {

    data class Entry(val code: String, val label: String, val styleRes: Int)

    /**
     * THEMES[0] is current()'s fallback, so it must stay Light to agree with resolveStyle's
     * fallback.
     */
    val THEMES: List<Entry> = listOf(
        Entry("Light",      "Светлая",       R.style.Theme_Shimmer_Light),
        Entry("Synthwave",  "Synthwave 80s", R.style.Theme_Shimmer_Synthwave),
        Entry("Slate",      "Графит",        R.style.Theme_Shimmer_Slate),
        Entry("Ocean",      "Океан",         R.style.Theme_Shimmer_Ocean),
        Entry("Forest",     "Лес",           R.style.Theme_Shimmer_Forest),
        Entry("Sunset",     "Закат",         R.style.Theme_Shimmer_Sunset),
        Entry("Lavender",   "Лаванда",       R.style.Theme_Shimmer_Lavender),
        Entry("Mocha",      "Мокко",         R.style.Theme_Shimmer_Mocha),
        Entry("Mint",       "Мята",          R.style.Theme_Shimmer_Mint),
        Entry("Midnight",   "Полночь",       R.style.Theme_Shimmer_Midnight),
        Entry("Amoled",     "AMOLED",        R.style.Theme_Shimmer_Amoled),
        Entry("Rose",       "Роза",          R.style.Theme_Shimmer_Rose),
        Entry("Solarized",  "Solarized",     R.style.Theme_Shimmer_Solarized),
    )

    /**
     * Codes must stay unique: associateBy keeps only the last entry for a duplicate code.
     */
    private val byCode: Map<String, Entry> = THEMES.associateBy { it.code }

    /** Stored theme → style. Falls back to Light for unknown codes. */
    fun resolveStyle(ctx: Context): Int {
        val code = SettingsStore.theme(ctx)
        // An unknown or renamed code resolves to Light, so renaming a code resets users who stored
        // the old one.
        return byCode[code]?.styleRes ?: R.style.Theme_Shimmer_Light
    }

    fun resolveStyle(code: String): Int = byCode[code]?.styleRes ?: R.style.Theme_Shimmer_Light

    /** Entry that corresponds to the stored theme, or Light otherwise. */
    fun current(ctx: Context): Entry {
        val code = SettingsStore.theme(ctx)
        return byCode[code] ?: THEMES[0]
    }

    /** Apply the stored theme to [activity]. */
    fun applyToActivity(activity: Activity) {
        // Must run before the activity inflates its views, or they keep the previous theme.
        activity.setTheme(resolveStyle(activity))
    }

    /** Read a theme-aware color via an attr resolution against [ctx]. */
    fun color(ctx: Context, @androidx.annotation.AttrRes attr: Int): Int {
        val tv = TypedValue()
        // 0 is returned when the attr is undefined, which is indistinguishable from a transparent
        // color.
        if (!ctx.theme.resolveAttribute(attr, tv, true)) return 0
        // A nonzero resourceId means the attr referenced a color resource; otherwise tv.data holds
        // the inline color value.
        return if (tv.resourceId != 0) ContextCompat.getColor(ctx, tv.resourceId) else tv.data
    }
}
