package com.drarano.db

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.drarano.dto.DEFAULT_DNS
import com.drarano.dto.DnsConfig
import com.drarano.dto.DnsProtocol
import com.drarano.dto.isValidDnsHost
import java.security.MessageDigest
import java.util.UUID
import kotlin.random.Random

/**
 * Lightweight preferences key-value store backed by SharedPreferences.
 */
object SettingsStore {

    /**
     * Every key in this object lives in this one file, so renaming it leaves all stored settings
     * behind.
     */
    const val PREFS_NAME = "shimmer_settings"
    private const val KEY_SPLIT_MODE = "split_mode"
    private const val KEY_BYPASS_APPS_EXCLUDE = "bypass_apps_exclude"
    private const val KEY_BYPASS_APPS_INCLUDE = "bypass_apps_include"
    private const val KEY_BYPASS_APPS_EXCLUDE_INIT = "bypass_apps_exclude_initialized"
    private const val KEY_BYPASS_APPS_INCLUDE_INIT = "bypass_apps_include_initialized"
    // Default packages already offered once in EXCLUDE mode. Only defaults missing from this
    // set are auto-added later, so the user's manual deselections are not overwritten.
    private const val KEY_BYPASS_APPS_EXCLUDE_SEEN = "bypass_apps_exclude_seen_pkgs"
    private const val KEY_RU_BYPASS = "ru_bypass"
    private const val KEY_BYPASS_SHOW_SYSTEM = "bypass_show_system_apps"
    private const val KEY_FAILOVER_ON_FAIL = "failover_on_fail"
    private const val KEY_TUNE_ON_FAILED_CONNECT = "tune_on_failed_connect"
    private const val KEY_INSECURE_TLS = "insecure_tls"
    private const val KEY_AUTOSTART_ON_BOOT = "autostart_on_boot"
    private const val KEY_KILL_SWITCH = "kill_switch"
    private const val KEY_BATTERY_BANNER_DISMISSED = "battery_banner_dismissed"
    // Once the user dismisses the OEM background-kill guide it stays hidden.
    private const val KEY_OEM_GUIDE_DISMISSED = "oem_guide_dismissed"

    // Sticky flag: set once an OEM background freeze of the tunnel has been observed.
    private const val KEY_OEM_FREEZE_OBSERVED = "oem_freeze_observed"

    // GEO auto-update period in hours, clamped to [1, 720], default 24.
    private const val KEY_GEO_UPDATE_PERIOD_HOURS = "geo_update_period_hours"
    // Wall-clock (epoch millis) of the last successful GEO update. 0 = never.
    private const val KEY_GEO_LAST_UPDATE_AT = "geo_last_update_at"
    // Per-file conditional-GET validators (ETag + Last-Modified), stored as
    // `geo_etag_<file>` / `geo_modified_<file>`.
    private const val KEY_GEO_ETAG_PREFIX = "geo_etag_"
    private const val KEY_GEO_MODIFIED_PREFIX = "geo_modified_"
    private const val KEY_LIFTED_SHARE_SECRETS = "lifted_share_secrets"
    // Legacy single-key bypass-apps layout; read only by the one-time migration.
    private const val KEY_BYPASS_APPS_SEEN_LEGACY = "bypass_apps_seen_pkgs"
    private const val KEY_BYPASS_APPS_LEGACY = "bypass_apps"
    private const val KEY_BYPASS_APPS_INIT_LEGACY = "bypass_apps_initialized"
    private const val KEY_CURRENT_RULE_ID = "current_rule_id"
    private const val KEY_THEME = "theme"
    private const val KEY_BYPASS_SITES_PROXY = "bypass_sites_proxy"
    private const val KEY_BYPASS_SITES_DIRECT = "bypass_sites_direct"
    private const val KEY_LAN_BYPASS = "lan_bypass"
    private const val KEY_PROXY_ENABLED = "proxy_enabled"
    private const val KEY_PROXY_BIND_ADDRESS = "proxy_bind_address"
    private const val KEY_PROXY_PORT = "proxy_port"
    private const val KEY_CONNECTION_MODE = "connection_mode"
    private const val KEY_CONNECTION_MODE_MIGRATED = "connection_mode_migrated"
    private const val KEY_PROXY_AUTH_ENABLED = "proxy_auth_enabled"
    private const val KEY_PROXY_AUTH_USER = "proxy_auth_user"
    private const val KEY_PROXY_AUTH_PASS = "proxy_auth_pass"
    private const val KEY_LAST_CONNECTED_ENTRY_ID = "last_connected_entry_id"
    private const val KEY_LIVE_LIFT_SNAPSHOT = "live_lift_snapshot"
    private const val KEY_LIVE_SHARE_SUPPRESSION = "live_share_suppression"
    private const val KEY_VPN_INTENDED_ACTIVE = "vpn_intended_active"
    private const val KEY_LOG_LEVEL = "log_level"
    private const val KEY_WIDGET_COMPOSITION_STAMP_PREFIX = "widget_composition_stamp_"
    private const val KEY_MIHOMO_RULES_OBSERVED_PREFIX = "mihomo_p7_observed_"
    // Custom DNS override: protocol, host, optional port and the enable flag.
    private const val KEY_CUSTOM_DNS_PROTOCOL = "custom_dns_protocol"
    private const val KEY_CUSTOM_DNS_HOST = "custom_dns_host"
    private const val KEY_CUSTOM_DNS_PORT = "custom_dns_port"
    private const val KEY_CUSTOM_DNS_ENABLED = "custom_dns_enabled"

    /** Accepted widget composition stamps: `v1:` followed by 64 lowercase hex digits. */
    private val WIDGET_COMPOSITION_STAMP_DOMAIN = Regex("^v1:[0-9a-f]{64}$")

    /**
     * Levels exposed to the UI. Stored as the raw lowercase level name;
     * [LEVEL_LABELS] are the display strings.
     */
    val LEVELS = listOf("debug", "info", "warning", "error", "none")
    /**
     * The labels are index-aligned with LEVELS, so both lists must change together.
     */
    val LEVEL_LABELS = listOf("Debug", "Info", "Warning", "Error", "None")
    const val LEVEL_DEBUG = "debug"
    const val LEVEL_INFO = "info"
    const val LEVEL_WARNING = "warning"
    const val LEVEL_ERROR = "error"
    const val LEVEL_NONE = "none"

    /** xray's own log-level vocabulary (it has no "silent"). */
    fun toXrayLevel(level: String): String = when (level) {
        // Any value not listed, including LEVEL_WARNING and unknown stored strings, maps to
        // "warning".
        LEVEL_DEBUG -> "debug"
        LEVEL_INFO -> "info"
        LEVEL_ERROR -> "error"
        LEVEL_NONE -> "none"
        else -> "warning"
    }

    /** mihomo's log-level vocabulary; "none" maps to its "silent". */
    fun toMihomoLevel(level: String): String = when (level) {
        // Any value not listed, including LEVEL_WARNING, maps to "warning".
        LEVEL_DEBUG -> "debug"
        LEVEL_INFO -> "info"
        LEVEL_ERROR -> "error"
        LEVEL_NONE -> "silent"
        else -> "warning"
    }

    /**
     * sing-box's log-level vocabulary ("warn" not "warning"). [LEVEL_NONE] maps to the
     * marker [SINGBOX_DISABLED] rather than a sing-box level.
     */
    const val SINGBOX_DISABLED = "__disabled__"
    fun toSingboxLevel(level: String): String = when (level) {
        // Any value not listed, including LEVEL_WARNING, maps to "warn".
        LEVEL_DEBUG -> "debug"
        LEVEL_INFO -> "info"
        LEVEL_ERROR -> "error"
        LEVEL_NONE -> SINGBOX_DISABLED
        else -> "warn"
    }

    /** Profile-list sort field, persisted by enum name. */
    enum class SortMode(val label: String) {
        /**
         * The stored value is the enum name, not the label. Renaming a constant makes existing
         * choices read as ADDED, while labels can change freely.
         */
        ADDED("По дате добавления"),
        NAME("По названию"),
        TYPE("По типу"),
        STATUS("По статусу"),
        MANUAL("Вручную"),
    }
    /**
     * A stored name that is no longer a SortMode constant falls back to ADDED.
     */
    fun listSortMode(ctx: Context): SortMode =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LIST_SORT_MODE, null)
            ?.let { runCatching { SortMode.valueOf(it) }.getOrNull() } ?: SortMode.ADDED
    fun setListSortMode(ctx: Context, mode: SortMode) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LIST_SORT_MODE, mode.name).apply()
    }
    fun listSortAscending(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LIST_SORT_ASCENDING, true)
    fun setListSortAscending(ctx: Context, asc: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_LIST_SORT_ASCENDING, asc).apply()
    }

    /**
     * These are declared after their first use. That is fine here because const vals are inlined
     * at compile time.
     */
    private const val KEY_LIST_SORT_MODE = "list_sort_mode"
    private const val KEY_LIST_SORT_ASCENDING = "list_sort_ascending"

    /** Anonymous installation id. */
    fun deviceId(ctx: Context): String {
        // ANDROID_ID is preferred, but some devices share a constant value
        // ("9774d56d682e549c" is one); those would collapse into one id, so we fall back
        // to a random UUID persisted locally.
        val androidId = Settings.Secure.getString(
            ctx.contentResolver, Settings.Secure.ANDROID_ID
        )?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
        if (androidId != null) {
            // Only the SHA-256 of ANDROID_ID is exposed, never the raw value. The 32-byte digest
            // becomes 64 lowercase hex characters, and take(32) keeps the first 32, i.e. the first
            // 16 bytes.
            return MessageDigest.getInstance("SHA-256")
                .digest(androidId.toByteArray())
                .joinToString("") { "%02x".format(it) }.take(32)
        }
        val p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The fallback id is a 36-character UUID with hyphens, unlike the 32 hex characters of the
        // hashed branch. It is created once and reused on every later call.
        var id = p.getString(KEY_DEVICE_ID, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            p.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }
    private const val KEY_DEVICE_ID = "device_id"

    /** Prefer the IPv6 endpoint of a dual-stack server. Default true. */
    fun preferIpv6Endpoint(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PREFER_IPV6_ENDPOINT, true)

    fun setPreferIpv6Endpoint(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PREFER_IPV6_ENDPOINT, enabled).apply()
    }

    private const val KEY_PREFER_IPV6_ENDPOINT = "prefer_ipv6_endpoint"

    /**
     * App modes for per-app split tunneling. Each mode keeps its own package set; the mode
     * only chooses which set is used:
     *  · [EXCLUDE] — selected apps are carved out of the tunnel.
     *  · [INCLUDE] — only the selected apps go through the tunnel.
     */
    enum class SplitMode { EXCLUDE, INCLUDE }

    fun splitMode(ctx: Context): SplitMode {
        val raw = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_SPLIT_MODE, null)
            ?: return SplitMode.EXCLUDE
        // An unknown stored name falls back to EXCLUDE instead of throwing.
        return try { SplitMode.valueOf(raw) } catch (_: Throwable) { SplitMode.EXCLUDE }
    }

    fun setSplitMode(ctx: Context, mode: SplitMode) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_SPLIT_MODE, mode.name).apply()
    }

    /**
     * Package names selected for the current [splitMode]. Migrates the legacy single-key
     * layout first. In EXCLUDE mode newly installed [defaultPackages] are added once.
     */
    fun bypassApps(ctx: Context, defaultPackages: Collection<String> = emptyList()): Set<String> {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Run one-time migration from the legacy single-key layout before anything else.
        migrateLegacyBypassApps(prefs)
        return when (splitMode(ctx)) {
            SplitMode.EXCLUDE -> bypassAppsExclude(ctx, defaultPackages)
            SplitMode.INCLUDE -> bypassAppsInclude(prefs)
        }
    }

    /**
     * EXCLUDE mode.
     *
     * First call: initialises the EXCLUDE set from [defaultPackages] filtered to installed
     * packages.
     *
     * Subsequent calls: any installed package in [defaultPackages] that is not in the
     * "seen" set is added to the EXCLUDE set. Manual deselections are not overwritten.
     */
    private fun bypassAppsExclude(ctx: Context, defaultPackages: Collection<String>): Set<String> {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // On Android 11 and later this list is limited by package visibility rules. A default this
        // app cannot see counts as not installed, and it is neither seeded nor marked seen.
        val installed = ctx.packageManager
            .getInstalledPackages(0)
            .map { it.packageName }
            .toSet()

        // Initialise: the seen set starts as the filtered defaults so later calls don't re-add them.
        if (!prefs.getBoolean(KEY_BYPASS_APPS_EXCLUDE_INIT, false)) {
            // Only installed defaults are recorded as seen. A default that is missing now stays
            // unseen and is added on a later call once it is installed.
            val defaults = defaultPackages.filter { it in installed }.toSet()
            prefs.edit()
                .putStringSet(KEY_BYPASS_APPS_EXCLUDE, defaults)
                .putStringSet(KEY_BYPASS_APPS_EXCLUDE_SEEN, defaults)
                .putBoolean(KEY_BYPASS_APPS_EXCLUDE_INIT, true)
                .apply()
            return defaults
        }

        // Subsequent: add only defaults that are installed and not yet seen.
        val seen = prefs.getStringSet(KEY_BYPASS_APPS_EXCLUDE_SEEN, emptySet()) ?: emptySet()
        val toAdd = defaultPackages.filter { it in installed && it !in seen }
        if (toAdd.isEmpty()) {
            // No new defaults — return a copy of the persisted set.
            return prefs.getStringSet(KEY_BYPASS_APPS_EXCLUDE, null)?.toMutableSet() ?: mutableSetOf()
        }
        // This is copied for the same reason before addAll. Mutating the instance returned by
        // getStringSet and putting it back would not reliably persist.
        val existing = prefs.getStringSet(KEY_BYPASS_APPS_EXCLUDE, null)?.toMutableSet()
            ?: mutableSetOf()
        existing.addAll(toAdd)
        prefs.edit()
            .putStringSet(KEY_BYPASS_APPS_EXCLUDE, existing)
            .putStringSet(KEY_BYPASS_APPS_EXCLUDE_SEEN, seen + toAdd)
            .apply()
        return existing
    }

    /** INCLUDE mode — no seeding (empty on first run). */
    private fun bypassAppsInclude(prefs: android.content.SharedPreferences): Set<String> {
        val selected = prefs.getStringSet(KEY_BYPASS_APPS_INCLUDE, null) ?: emptySet()
        // INCLUDE only records that it was visited; nothing is seeded into the set.
        if (!prefs.getBoolean(KEY_BYPASS_APPS_INCLUDE_INIT, false)) {
            prefs.edit().putBoolean(KEY_BYPASS_APPS_INCLUDE_INIT, true).apply()
        }
        return selected
    }

    /**
     * The raw persisted EXCLUDE/INCLUDE set per mode, without the EXCLUDE default seeding
     * done by [bypassApps].
     */
    fun bypassAppsExcludeRaw(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet(KEY_BYPASS_APPS_EXCLUDE, null) ?: emptySet()
    fun bypassAppsIncludeRaw(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet(KEY_BYPASS_APPS_INCLUDE, null) ?: emptySet()

    /**
     * Write [packages] as the raw persisted set for a specific [mode] (its set key + initialized
     * flag), without touching the other mode's key. No filtering is applied.
     */
    fun setBypassAppsForMode(ctx: Context, mode: SplitMode, packages: Set<String>) {
        val (appsKey, flagKey) = when (mode) {
            SplitMode.EXCLUDE -> KEY_BYPASS_APPS_EXCLUDE to KEY_BYPASS_APPS_EXCLUDE_INIT
            SplitMode.INCLUDE -> KEY_BYPASS_APPS_INCLUDE to KEY_BYPASS_APPS_INCLUDE_INIT
        }
        // Unlike setBypassApps, packages are stored unfiltered, and the init flag is set so
        // EXCLUDE seeding does not replace them.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet(appsKey, packages).putBoolean(flagKey, true).apply()
    }

    /**
     * Persist the user's selection under the active mode's key. Entries that are not
     * dotted package identifiers are silently dropped.
     */
    private val PKG_NAME_RE = Regex("^[a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z][a-zA-Z0-9_]*)+$")
    fun setBypassApps(ctx: Context, packages: Set<String>) {
        // Names without at least two dot-separated segments are dropped. Example: "com.example" is
        // kept, while "example" and "1app.x" are dropped.
        val filtered = packages.filter { PKG_NAME_RE.matches(it) }.toSet()
        // The target set follows the mode at write time. Switching the mode first makes this write
        // the other mode's set.
        val (appsKey, flagKey) = when (splitMode(ctx)) {
            SplitMode.EXCLUDE -> KEY_BYPASS_APPS_EXCLUDE to KEY_BYPASS_APPS_EXCLUDE_INIT
            SplitMode.INCLUDE -> KEY_BYPASS_APPS_INCLUDE to KEY_BYPASS_APPS_INCLUDE_INIT
        }
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet(appsKey, filtered).putBoolean(flagKey, true).apply()
    }

    /**
     * One-time migration from the pre-mode single-key layout. Moves the legacy
     * `bypass_apps` data into the key for the current split mode and drops the legacy keys.
     * Once the legacy key is gone this is a no-op.
     */
    private fun migrateLegacyBypassApps(prefs: android.content.SharedPreferences) {
        // Once the legacy key is removed this returns immediately, so it is cheap to call on every
        // bypassApps read.
        if (!prefs.contains(KEY_BYPASS_APPS_LEGACY)) return               // nothing to migrate
        val legacy = prefs.getStringSet(KEY_BYPASS_APPS_LEGACY, emptySet()) ?: emptySet()
        val legacySeen = prefs.getStringSet(KEY_BYPASS_APPS_SEEN_LEGACY, emptySet()) ?: emptySet()
        val legacyFlag = prefs.getBoolean(KEY_BYPASS_APPS_INIT_LEGACY, false)
        // This reads the raw mode key because only prefs are at hand. It uses the same EXCLUDE
        // fallback as splitMode for a missing or unknown name.
        val mode = runCatching { SplitMode.valueOf(prefs.getString(KEY_SPLIT_MODE, null) ?: "EXCLUDE") }
            .getOrDefault(SplitMode.EXCLUDE)
        val edit = prefs.edit()
        // Only the current mode's set receives the legacy data; the other mode's set is left as it
        // is. The legacy seen set is carried over only for EXCLUDE.
        when (mode) {
            SplitMode.EXCLUDE -> {
                edit.putStringSet(KEY_BYPASS_APPS_EXCLUDE, legacy)
                    .putStringSet(KEY_BYPASS_APPS_EXCLUDE_SEEN, legacySeen)
                    .putBoolean(KEY_BYPASS_APPS_EXCLUDE_INIT, legacyFlag)
            }
            SplitMode.INCLUDE -> {
                edit.putStringSet(KEY_BYPASS_APPS_INCLUDE, legacy)
                    .putBoolean(KEY_BYPASS_APPS_INCLUDE_INIT, legacyFlag)
            }
        }
        // The legacy keys are removed in the same edit that writes the new keys, so both land
        // together and the migration is never repeated over migrated data.
        edit.remove(KEY_BYPASS_APPS_LEGACY).remove(KEY_BYPASS_APPS_INIT_LEGACY).remove(KEY_BYPASS_APPS_SEEN_LEGACY).apply()
    }

    /** RU bypass switch. Default true. */
    fun ruBypass(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_RU_BYPASS, true)

    fun setRuBypass(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_RU_BYPASS, enabled).apply()
    }

    fun bypassShowSystemApps(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_BYPASS_SHOW_SYSTEM, false)

    fun setBypassShowSystemApps(ctx: Context, show: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_BYPASS_SHOW_SYSTEM, show).apply()
    }

    /** Failover to another profile when the active one fails. Default false. */
    fun failoverOnFail(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_FAILOVER_ON_FAIL, false)

    fun setFailoverOnFail(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_FAILOVER_ON_FAIL, enabled).apply()
    }

    /** Auto-tune a profile after a failed connect. Default false. */
    fun tuneOnFailedConnect(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_TUNE_ON_FAILED_CONNECT, false)

    fun setTuneOnFailedConnect(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_TUNE_ON_FAILED_CONNECT, enabled).apply()
    }

    /** Skip TLS certificate verification. Default false. */
    fun insecureTls(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_INSECURE_TLS, false)

    fun setInsecureTls(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_INSECURE_TLS, enabled).apply()
    }

    /** Kill switch. Default off. */
    fun killSwitch(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_KILL_SWITCH, false)

    fun setKillSwitch(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_KILL_SWITCH, enabled).apply()
    }

    /** Whether the battery-optimization banner has been dismissed. */
    fun batteryBannerDismissed(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_BATTERY_BANNER_DISMISSED, false)

    fun setBatteryBannerDismissed(ctx: Context, dismissed: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_BATTERY_BANNER_DISMISSED, dismissed).apply()
    }

    /** Whether the user has dismissed the OEM background-kill guide. */
    fun oemGuideDismissed(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_OEM_GUIDE_DISMISSED, false)

    fun setOemGuideDismissed(ctx: Context, dismissed: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_OEM_GUIDE_DISMISSED, dismissed).apply()
    }

    /** Whether an OEM background freeze has been observed. */
    fun oemFreezeObserved(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_OEM_FREEZE_OBSERVED, false)

    fun setOemFreezeObserved(ctx: Context, observed: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_OEM_FREEZE_OBSERVED, observed).apply()
    }

    /** GEO auto-update period bounds (hours, clamped 1..720, default 24). */
    const val GEO_UPDATE_PERIOD_MIN_HOURS = 1
    const val GEO_UPDATE_PERIOD_MAX_HOURS = 720
    const val GEO_UPDATE_PERIOD_DEFAULT_HOURS = 24

    /** The GEO auto-update period in hours, clamped to [1, 720]. */
    fun geoUpdatePeriodHours(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_GEO_UPDATE_PERIOD_HOURS, GEO_UPDATE_PERIOD_DEFAULT_HOURS)
            .coerceIn(GEO_UPDATE_PERIOD_MIN_HOURS, GEO_UPDATE_PERIOD_MAX_HOURS)

    fun setGeoUpdatePeriodHours(ctx: Context, hours: Int) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_GEO_UPDATE_PERIOD_HOURS, hours.coerceIn(GEO_UPDATE_PERIOD_MIN_HOURS, GEO_UPDATE_PERIOD_MAX_HOURS))
            .apply()
    }

    /** Wall-clock millis of the last successful GEO update (0 = never). */
    fun geoLastUpdateAt(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_GEO_LAST_UPDATE_AT, 0L)

    fun setGeoLastUpdateAt(ctx: Context, epochMillis: Long) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(KEY_GEO_LAST_UPDATE_AT, epochMillis).apply()
    }

    /** The stored (ETag, Last-Modified) validators for a GEO [file]; either may be null. */
    fun geoValidators(ctx: Context, file: String): Pair<String?, String?> {
        val p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Keys are the prefix plus the file name. Example: file "geoip.dat" uses
        // "geo_etag_geoip.dat" and "geo_modified_geoip.dat".
        return p.getString(KEY_GEO_ETAG_PREFIX + file, null) to
            p.getString(KEY_GEO_MODIFIED_PREFIX + file, null)
    }

    /** Persist (or clear with null) the ETag + Last-Modified validators for a GEO [file]. */
    fun setGeoValidators(ctx: Context, file: String, etag: String?, lastModified: String?) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_GEO_ETAG_PREFIX + file, etag)
            .putString(KEY_GEO_MODIFIED_PREFIX + file, lastModified)
            .apply()
    }

    /** Start the tunnel at boot. Default false. */
    fun autostartOnBoot(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AUTOSTART_ON_BOOT, false)

    fun setAutostartOnBoot(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTOSTART_ON_BOOT, enabled).apply()
    }

    /** ID of the current rule/profile. -1 = none. */
    fun currentRuleId(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_CURRENT_RULE_ID, -1L)

    fun setCurrentRuleId(ctx: Context, id: Long) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(KEY_CURRENT_RULE_ID, id).apply()
    }

    /** App theme code (default "Light"). */
    fun theme(ctx: Context): String =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_THEME, null) ?: "Light"

    fun setTheme(ctx: Context, themeCode: String) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_THEME, themeCode).apply()
    }

    /** Encoded site entries routed via the proxy; empty by default. */
    fun bypassSitesProxy(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet(KEY_BYPASS_SITES_PROXY, null) ?: emptySet()

    /** Encoded site entries routed directly; empty by default. */
    fun bypassSitesDirect(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet(KEY_BYPASS_SITES_DIRECT, null) ?: emptySet()

    fun setBypassSitesProxy(ctx: Context, encoded: Set<String>) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet(KEY_BYPASS_SITES_PROXY, encoded).apply()
    }

    fun setBypassSitesDirect(ctx: Context, encoded: Set<String>) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet(KEY_BYPASS_SITES_DIRECT, encoded).apply()
    }

    /** LAN bypass: route local destinations outside the tunnel. Default on. */
    fun lanBypass(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LAN_BYPASS, true)

    fun setLanBypass(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_LAN_BYPASS, enabled).apply()
    }

    // ---- Proxy share settings ---------------------------------------------------

    /** Legacy boolean share switch. Default off. Read by the one-time [connectionMode] migration. */
    fun proxyEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PROXY_ENABLED, false)

    fun setProxyEnabled(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PROXY_ENABLED, enabled).apply()
    }

    /** Bind address for the shared inbound. "0.0.0.0" by default. */
    fun proxyBindAddress(ctx: Context): String =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PROXY_BIND_ADDRESS, "0.0.0.0") ?: "0.0.0.0"

    fun setProxyBindAddress(ctx: Context, address: String) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_PROXY_BIND_ADDRESS, address).apply()
    }

    /** Inbound port. On first read, seeds a random port in 1000..10000 and persists it. */
    fun proxyPort(ctx: Context): Int {
        val p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!p.contains(KEY_PROXY_PORT)) {
            // The upper bound of nextInt is exclusive, so the port is in 1000..10000 inclusive. It
            // is persisted, so later reads return the same port.
            val random = Random.nextInt(1000, 10001)
            p.edit().putInt(KEY_PROXY_PORT, random).apply()
            return random
        }
        return p.getInt(KEY_PROXY_PORT, 8080)
    }

    fun setProxyPort(ctx: Context, port: Int) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_PROXY_PORT, port).apply()
    }

    /**
     * The connection mode. Migrates once from the legacy boolean [KEY_PROXY_ENABLED];
     * an unparsable value resolves to [ConnectionMode.DEFAULT].
     */
    @Synchronized
    fun connectionMode(ctx: Context): ConnectionMode {
        // This holds the SettingsStore lock, shared with setConnectionMode and
        // restoreShareSettings. A mode written through those cannot land between the contains
        // check and the migration write.
        val p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Run the migration exactly once; the mode key and the completion flag are written in one edit.
        if (!p.getBoolean(KEY_CONNECTION_MODE_MIGRATED, false)) {
            val editor = p.edit()
            // Never overwrite a mode that is already stored.
            if (!p.contains(KEY_CONNECTION_MODE)) {
                editor.putString(
                    KEY_CONNECTION_MODE,
                    ConnectionMode.fromLegacyProxyEnabled(p.getBoolean(KEY_PROXY_ENABLED, false)).name,
                )
            }
            // The flag is set even when a mode was already stored, so the legacy boolean is
            // consulted at most once.
            editor.putBoolean(KEY_CONNECTION_MODE_MIGRATED, true).apply()
        }
        // An unknown or missing name parses to null and resolves to ConnectionMode.DEFAULT. The
        // stored string itself is left unchanged.
        return ConnectionMode.parse(p.getString(KEY_CONNECTION_MODE, null))
            ?: ConnectionMode.DEFAULT
    }

    /** Persist the connection mode. */
    @Synchronized
    fun setConnectionMode(ctx: Context, mode: ConnectionMode) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_CONNECTION_MODE, mode.name)
            .apply()
    }

    // ---- Credentials auth share settings -----------------------------------

    /** Credentials auth for the shared inbound. Default off. */
    fun proxyAuthEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PROXY_AUTH_ENABLED, false)

    fun setProxyAuthEnabled(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PROXY_AUTH_ENABLED, enabled).apply()
    }

    fun proxyAuthUser(ctx: Context): String =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PROXY_AUTH_USER, "") ?: ""

    fun setProxyAuthUser(ctx: Context, user: String) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_PROXY_AUTH_USER, user).apply()
    }

    fun proxyAuthPass(ctx: Context): String =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PROXY_AUTH_PASS, "") ?: ""

    fun setProxyAuthPass(ctx: Context, pass: String) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_PROXY_AUTH_PASS, pass).apply()
    }

    /** Legacy lifted-share-secrets set (migration source only); empty when absent. */
    fun legacyLiftedShareSecrets(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet(KEY_LIFTED_SHARE_SECRETS, null)?.toSet() ?: emptySet()

    /**
     * Delete the legacy lifted-share-secrets entry. Uses `commit()` so the result reports
     * whether the removal was written to disk.
     */
    fun removeLegacyLiftedShareSecrets(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_LIFTED_SHARE_SECRETS).commit()

    /** Share settings to restore; null fields are left untouched. */
    class ShareRestore(
        val legacyProxyEnabled: Boolean? = null,
        val mode: ConnectionMode? = null,
        val bindAddress: String? = null,
        val port: Int? = null,
        val authEnabled: Boolean? = null,
        val user: String? = null,
        val pass: String? = null,
    ) {
        // user and pass are left out of toString, so logging the object does not print
        // credentials.
        override fun toString(): String =
            "ShareRestore(legacyProxyEnabled=$legacyProxyEnabled, mode=${mode?.name}, " +
                "bindAddress=$bindAddress, port=$port, authEnabled=$authEnabled)"
    }

    /** Write the non-null fields of [restore] in one transaction. */
    @Synchronized
    fun restoreShareSettings(ctx: Context, restore: ShareRestore) {
        val edit = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        // Each null field is skipped, leaving the stored value untouched. All non-null fields go
        // out in the single apply() below.
        restore.legacyProxyEnabled?.let { edit.putBoolean(KEY_PROXY_ENABLED, it) }
        restore.mode?.let { edit.putString(KEY_CONNECTION_MODE, it.name) }
        restore.bindAddress?.let { edit.putString(KEY_PROXY_BIND_ADDRESS, it) }
        restore.port?.let { edit.putInt(KEY_PROXY_PORT, it) }
        restore.authEnabled?.let { edit.putBoolean(KEY_PROXY_AUTH_ENABLED, it) }
        restore.user?.let { edit.putString(KEY_PROXY_AUTH_USER, it) }
        restore.pass?.let { edit.putString(KEY_PROXY_AUTH_PASS, it) }
        edit.apply()
    }

    /** Snapshot of share-related settings. */
    class ShareSettings(
        val mode: ConnectionMode,
        val bindAddress: String,
        val port: Int,
        val authEnabled: Boolean,
        val user: String,
        val pass: String,
    ) {
        /**
         * user and pass are omitted here as well.
         */
        override fun toString(): String =
            "ShareSettings(mode=${mode.name}, bindAddress=$bindAddress, port=$port, authEnabled=$authEnabled)"
    }

    fun shareSettings(ctx: Context): ShareSettings {
        // These two calls must run before the getAll() read below. The migration may write the
        // mode and the port may be seeded on first use. Without them the map could lack both keys,
        // and port would fall back to 8080 instead of the value later read by proxyPort.
        connectionMode(ctx) // ensure migration has run
        proxyPort(ctx)      // ensure port is seeded
        // All fields come from the single map returned by getAll() rather than from separate
        // getter calls.
        val all = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).all
        val mode = ConnectionMode.parse(all[KEY_CONNECTION_MODE] as? String)
            ?: ConnectionMode.DEFAULT
        return ShareSettings(
            mode = mode,
            bindAddress = all[KEY_PROXY_BIND_ADDRESS] as? String ?: "0.0.0.0",
            port = all[KEY_PROXY_PORT] as? Int ?: 8080,
            authEnabled = all[KEY_PROXY_AUTH_ENABLED] as? Boolean ?: false,
            user = all[KEY_PROXY_AUTH_USER] as? String ?: "",
            pass = all[KEY_PROXY_AUTH_PASS] as? String ?: "",
        )
    }

    // ---- live lift state ----------------------------------------------------------

    internal fun liveLiftSnapshot(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LIVE_LIFT_SNAPSHOT, null)

    /** Store [encoded], or remove the snapshot when null. */
    internal fun setLiveLiftSnapshot(ctx: Context, encoded: String?) {
        val edit = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        // A null value removes the key, so liveLiftSnapshot then returns null.
        if (encoded == null) edit.remove(KEY_LIVE_LIFT_SNAPSHOT)
        else edit.putString(KEY_LIVE_LIFT_SNAPSHOT, encoded)
        edit.apply()
    }

    internal fun liveShareSuppression(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LIVE_SHARE_SUPPRESSION, null)

    /** Intended-active flag, lift snapshot and share suppression read from one snapshot. */
    class LiveLiftState(
        val intended: Boolean,
        val snapshot: String?,
        val suppression: String?,
    )

    internal fun liveLiftState(ctx: Context): LiveLiftState {
        // All three values are taken from one getAll() map. A value stored with a different type
        // reads as false or null instead of throwing.
        val all = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).all
        return LiveLiftState(
            intended = all[KEY_VPN_INTENDED_ACTIVE] as? Boolean ?: false,
            snapshot = all[KEY_LIVE_LIFT_SNAPSHOT] as? String,
            suppression = all[KEY_LIVE_SHARE_SUPPRESSION] as? String,
        )
    }

    /** Write all three live-lift fields in one edit; null values remove their key. */
    internal fun setLiveLiftState(ctx: Context, intended: Boolean, snapshot: String?, suppression: String?) {
        val edit = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        // intended is always written. A null snapshot or suppression removes its key rather than
        // storing null, and all three changes go out in one apply().
        edit.putBoolean(KEY_VPN_INTENDED_ACTIVE, intended)
        if (snapshot == null) edit.remove(KEY_LIVE_LIFT_SNAPSHOT)
        else edit.putString(KEY_LIVE_LIFT_SNAPSHOT, snapshot)
        if (suppression == null) edit.remove(KEY_LIVE_SHARE_SUPPRESSION)
        else edit.putString(KEY_LIVE_SHARE_SUPPRESSION, suppression)
        edit.apply()
    }

    // ---- last-connected profile -----------------------------------------------

    /** ID of the last connected entry. -1 = none. */
    fun lastConnectedEntryId(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_LAST_CONNECTED_ENTRY_ID, -1L)

    @Synchronized
    fun setLastConnectedEntryId(ctx: Context, id: Long) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_CONNECTED_ENTRY_ID, id).apply()
    }

    /** Compare-and-set: writes [id] only if the stored value equals [expected]. */
    @Synchronized
    fun setLastConnectedEntryIdIfUnchanged(ctx: Context, expected: Long, id: Long): Boolean {
        val p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // An absent key reads as -1, so expected = -1 matches "never set". Example: stored 5,
        // expected 5 writes id and returns true; stored 7 returns false and writes nothing. This
        // only excludes writers that take the same lock, as setLastConnectedEntryId does.
        if (p.getLong(KEY_LAST_CONNECTED_ENTRY_ID, -1L) != expected) return false
        p.edit().putLong(KEY_LAST_CONNECTED_ENTRY_ID, id).apply()
        return true
    }

    // ---- widget composition stamp --------------------------------------------------

    /** The stored stamp for [placementId], or null if absent, unreadable or malformed. */
    fun widgetCompositionStamp(ctx: Context, placementId: Int): String? {
        // runCatching also absorbs the ClassCastException that getString throws if the key holds a
        // non-string value.
        val stamp = runCatching {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_WIDGET_COMPOSITION_STAMP_PREFIX + placementId, null)
        }.getOrNull() ?: return null
        // An example accepted value is "v1:" followed by 64 characters from 0-9a-f. Uppercase hex,
        // another prefix or a different length reads as null.
        return stamp.takeIf { WIDGET_COMPOSITION_STAMP_DOMAIN.matches(it) }
    }

    fun setWidgetCompositionStamp(ctx: Context, placementId: Int, stamp: String) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_WIDGET_COMPOSITION_STAMP_PREFIX + placementId, stamp)
            .apply()
    }

    /** Remove the stamp for [placementId]; false if the commit failed or threw. */
    fun clearWidgetCompositionStamp(ctx: Context, placementId: Int): Boolean =
        runCatching {
            // commit() is synchronous and reports whether the removal reached disk. An exception
            // also maps to false.
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_WIDGET_COMPOSITION_STAMP_PREFIX + placementId)
                .commit()
        }.getOrDefault(false)

    // ---- VPN intent -------------------------------------------------------------

    /** Whether the user intends the tunnel to be up. Default false. */
    fun vpnIntendedActive(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_VPN_INTENDED_ACTIVE, false)

    fun setVpnIntendedActive(ctx: Context, active: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_VPN_INTENDED_ACTIVE, active).apply()
    }

    // ---- log level --------------------------------------------------------------

    fun logLevel(ctx: Context): String =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LOG_LEVEL, LEVEL_WARNING) ?: LEVEL_WARNING

    /**
     * The level is not checked against LEVELS. An unknown string is stored as given, and every
     * to*Level mapper treats it as warning.
     */
    fun setLogLevel(ctx: Context, level: String) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LOG_LEVEL, level).apply()
    }

    // ---- DNS ----------------------------------------------------------------------

    /** On/off flag for the custom DNS override. Default false. */
    fun customDnsEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_CUSTOM_DNS_ENABLED, false)

    fun setCustomDnsEnabled(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_CUSTOM_DNS_ENABLED, enabled).apply()
    }

    /**
     * The DNS configuration in effect: the stored override when it is enabled and its host
     * is valid, otherwise [DEFAULT_DNS]. An unknown protocol falls back to DoH and an
     * out-of-range port maps to null.
     */
    fun effectiveDnsConfig(ctx: Context): DnsConfig {
        val p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!p.getBoolean(KEY_CUSTOM_DNS_ENABLED, false)) return DEFAULT_DNS

        // A missing host becomes "" and surrounding whitespace is dropped before validation. An
        // empty or invalid host disables the override.
        val host = p.getString(KEY_CUSTOM_DNS_HOST, null)?.trim().orEmpty()
        if (host.isEmpty() || !isValidDnsHost(host)) return DEFAULT_DNS

        return DnsConfig(
            protocol = try {
                // A missing protocol becomes "", and valueOf("") throws like any unknown name, so
                // both fall back to DOH.
                DnsProtocol.valueOf(p.getString(KEY_CUSTOM_DNS_PROTOCOL, null) ?: "")
            } catch (_: Throwable) {
                DnsProtocol.DOH
            },
            host = host,
            port = p.getInt(KEY_CUSTOM_DNS_PORT, 0).takeIf { it in 1..65535 },
        )
    }

    /**
     * The stored override when enabled with a valid host, or null.
     */
    fun customDnsOverrideOrNull(ctx: Context): DnsConfig? {
        val p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!p.getBoolean(KEY_CUSTOM_DNS_ENABLED, false)) return null
        val host = p.getString(KEY_CUSTOM_DNS_HOST, null)?.trim().orEmpty()
        if (host.isEmpty() || !isValidDnsHost(host)) return null
        return DnsConfig(
            protocol = try {
                DnsProtocol.valueOf(p.getString(KEY_CUSTOM_DNS_PROTOCOL, null) ?: "")
            } catch (_: Throwable) {
                DnsProtocol.DOH
            },
            host = host,
            port = p.getInt(KEY_CUSTOM_DNS_PORT, 0).takeIf { it in 1..65535 },
        )
    }

    /**
     * The stored (protocol, host, port) regardless of the enable flag or host validity.
     */
    fun customDnsRaw(ctx: Context): DnsConfig {
        val p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return DnsConfig(
            protocol = try {
                DnsProtocol.valueOf(p.getString(KEY_CUSTOM_DNS_PROTOCOL, null) ?: "")
            } catch (_: Throwable) {
                DnsProtocol.DOH
            },
            host = p.getString(KEY_CUSTOM_DNS_HOST, null) ?: "",
            port = p.getInt(KEY_CUSTOM_DNS_PORT, 0).takeIf { it in 1..65535 },
        )
    }

    /**
     * Persist the DNS override fields. Host is trimmed; a null or out-of-range port removes
     * the stored port. The enable flag is not changed.
     */
    fun setCustomDns(ctx: Context, protocol: DnsProtocol, host: String, port: Int? = null) {
        val edit = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_CUSTOM_DNS_PROTOCOL, protocol.name)
            .putString(KEY_CUSTOM_DNS_HOST, host.trim())
        // A null port, 0 or 65536 removes the stored port, so every reader then reports a null
        // port.
        if (port != null && port in 1..65535) edit.putInt(KEY_CUSTOM_DNS_PORT, port)
        else edit.remove(KEY_CUSTOM_DNS_PORT)
        edit.apply()
    }

    /** Private-DNS banner dismissal. */
    fun privateDnsBannerDismissed(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PRIVATE_DNS_BANNER_DISMISSED, false)

    fun setPrivateDnsBannerDismissed(ctx: Context, dismissed: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PRIVATE_DNS_BANNER_DISMISSED, dismissed).apply()
    }

    private const val KEY_PRIVATE_DNS_BANNER_DISMISSED = "private_dns_banner_dismissed"

    // ---- Mihomo rules notice persistence --------------------------------------------
    private const val KEY_RULES_NOTICE_ACKED = "mihomo_rules_notice_acked"
    private const val KEY_RULES_NOTICE_PENDING = "mihomo_rules_notice_pending"

    /** Whether [key] has already been acknowledged. */
    fun rulesNoticeAcked(ctx: Context, key: String): Boolean =
        (ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet(KEY_RULES_NOTICE_ACKED, emptySet()) ?: emptySet()).contains(key)

    /** The pending notice key, or null if none. */
    fun pendingRulesNotice(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_RULES_NOTICE_PENDING, null)?.takeIf { it.isNotBlank() }

    /** Stage [key] as pending, unless it has already been acknowledged. */
    fun setPendingRulesNotice(ctx: Context, key: String) {
        // An acknowledged key is never staged again; the pending value stays as it was.
        if (rulesNoticeAcked(ctx, key)) return                   // already acked → never re-stage
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_RULES_NOTICE_PENDING, key).apply()
    }

    /** The last-observed rules key for [entryId], or null. */
    fun mihomoRulesObservation(ctx: Context, entryId: Long): String? =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_MIHOMO_RULES_OBSERVED_PREFIX + entryId, null)?.takeIf { it.isNotBlank() }

    fun setMihomoRulesObservation(ctx: Context, entryId: Long, key: String?) {
        // Kotlin's scope function apply {} runs the remove or put on the editor, and the trailing
        // .apply() is SharedPreferences.Editor.apply(), which saves it. A null key removes the
        // per-entry observation, so mihomoRulesObservation then returns null.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            if (key == null) remove(KEY_MIHOMO_RULES_OBSERVED_PREFIX + entryId)
            else putString(KEY_MIHOMO_RULES_OBSERVED_PREFIX + entryId, key)
        }.apply()
    }

    /** Add [key] to the acknowledged set and clear the pending key. Idempotent on the ack side. */
    fun markRulesNoticeShown(ctx: Context, key: String) {
        val p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Kotlin's + builds a new set, so the instance owned by SharedPreferences is not mutated.
        // Adding a key that is already acked changes nothing.
        val acked = (p.getStringSet(KEY_RULES_NOTICE_ACKED, emptySet()) ?: emptySet()) + key
        // The ack and the clearing of the pending key are written in one edit, so a notice is
        // never left both acked and pending.
        p.edit()
            .putStringSet(KEY_RULES_NOTICE_ACKED, acked)
            .remove(KEY_RULES_NOTICE_PENDING)
            .apply()
    }
}
