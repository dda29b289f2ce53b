/*
 * Turns the stored connection rows into backup text and turns such text back into rows, in two
 * formats, with all work on Dispatchers.IO. The plain-text path writes root subscription and
 * single-URL contents one per line. Its import parses the list with XrayLinkParser, inserts rows
 * one at a time, fetching remote bodies and unwrapping Amnezia links, and tallies the outcomes in
 * ImportResult. The JSON path writes a versioned object with root entries and a settings block.
 * Its import checks the version, builds every entry first, inserts them in one Room transaction
 * with optional manual ordering, then applies settings. Both imports call
 * ShimmerWidgetProvider.refreshAll after their inserts.
 */
package com.drarano

import android.content.Context
import androidx.room.withTransaction
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.ConnectionMode
import com.drarano.db.Engine
import com.drarano.db.ManualOrderEntry
import com.drarano.db.ManualOrderLog
import com.drarano.db.SettingsStore
import com.drarano.db.SettingsStore.SplitMode
import com.drarano.dnsresolve.AppFetch
import com.drarano.parsing.AmneziaImportDiag
import com.drarano.parsing.AmneziaImportName
import com.drarano.parsing.AmneziaLinkUnwrap
import com.drarano.parsing.AmneziaUnwrapOutcome
import com.drarano.parsing.AmneziaUnwrapReason
import com.drarano.parsing.XrayLinkParser
import com.drarano.parsing.XrayLinkParser.ImportEntry
import com.drarano.ui.AddConfigBottomSheet
import com.drarano.widget.ShimmerWidgetProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Export and import of connections in two formats: a plain-text list of URLs
 * and a JSON bundle that also carries the app settings.
 */
object ConfigBackup {

    /**
     * importJsonBackup accepts only an exact match with this value, so raising it rejects every
     * older bundle; a bundle without a version key reads as -1 and is rejected as well.
     */
    const val FORMAT_VERSION = 1
    /**
     * These names match literal keys that the JSON-bundle code writes and reads, and that code
     * spells them as literals, so a rename has to change both places.
     */
    const val KEY_CONNECTION_MODE = "connection_mode"
    const val KEY_MANUAL_ORDER = "manual_order"
    const val KEY_PROXY_AUTH_ENABLED = "proxy_auth_enabled"
    const val KEY_PROXY_AUTH_PASS = "proxy_auth_pass"
    const val KEY_PROXY_AUTH_USER = "proxy_auth_user"

    /**
     * The plain-text import fills skippedAmneziaReasons but never settingsRestored or error. The
     * JSON import sets settingsRestored and, only when parsing or the version check fails, error,
     * in which case every counter stays 0.
     */
    data class ImportResult(
        val addedSubs: Int = 0,
        val addedSingles: Int = 0,
        val addedRaw: Int = 0,
        val skipped: Int = 0,
        val skippedAmneziaReasons: List<AmneziaUnwrapReason> = emptyList(),
        val settingsRestored: Boolean = false,
        val error: String? = null,
    )

    // === Plain-text format ===

    suspend fun exportPlainText(db: AppDatabase): String = withContext(Dispatchers.IO) {
        val sb = StringBuilder()
        /**
         * Pinning the formatter to UTC and Locale.US makes the header time read the same whatever
         * the device's zone and language.
         */
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        sb.appendLine("# Shimmer connections export — ${sdf.format(java.util.Date())} UTC")
        sb.appendLine("# Each line is either a subscription URL (https://…) or a proxy URI (vless://… etc).")
        /**
         * Only SUBSCRIPTION and SINGLE_URL roots are written, and only their raw content, so raw
         * configs, names, engines and order do not survive a round trip through this format.
         */
        val all = db.configDao().getAll()
        // Only top-level entries; child rows belong to their parent.
        val rootEntries = all.filter { it.parentId == null }
        for (e in rootEntries) {
            when (e.type) {
                ConfigType.SUBSCRIPTION -> sb.appendLine(e.rawContent)
                ConfigType.SINGLE_URL -> sb.appendLine(e.rawContent)
                else -> {}
            }
        }
        sb.toString()
    }

    /**
     * Imports subscription URLs, proxy URIs, Amnezia links and fetched configs
     * listed in [content] and returns the per-type counters.
     */
    suspend fun importPlainText(
        ctx: Context,
        db: AppDatabase,
        content: String,
        fetch: AppFetch,
    ): ImportResult = withContext(Dispatchers.IO) {
        // The loop below handles four entry kinds; any other kind falls to the final else and is
        // neither added nor counted as skipped.
        val entries = XrayLinkParser.parseImportList(content)
        var subs = 0; var singles = 0; var rawAdded = 0; var skipped = 0
        val amneziaSkipReasons = mutableListOf<AmneziaUnwrapReason>()
        for (entry in entries) {
            when (entry) {
                is ImportEntry.Subscription -> {
                    val name = entry.name?.takeIf { it.isNotBlank() } ?: subscriptionDefaultName(entry.url)
                    db.configDao().insert(
                        ConfigEntry(
                            name = name, type = ConfigType.SUBSCRIPTION,
                            engine = Engine.AUTO, rawContent = entry.url,
                        )
                    )
                    subs += 1
                }
                is ImportEntry.Proxy -> {
                    val p = entry.profile
                    val name = p.remarks.ifBlank { "${p.server ?: ""}:${p.serverPort ?: ""}" }
                    db.configDao().insert(
                        ConfigEntry(
                            name = name, type = ConfigType.SINGLE_URL,
                            engine = Engine.AUTO, rawContent = p.rawUri,
                        )
                    )
                    singles += 1
                }
                is ImportEntry.AmneziaLink -> {
                    // Each unwrap outcome is handled: an accepted link becomes a row, a rejection
                    // is recorded with its reason, and text that is not an Amnezia link is only
                    // counted as skipped.
                    val rawResult = AmneziaLinkUnwrap.unwrap(entry.link)
                    when (rawResult) {
                        is AmneziaUnwrapOutcome.Accept -> {
                            // An accepted Amnezia config can become any of three row types, so the
                            // counter to raise is chosen from the type the insert reports back.
                            val type = insertAmneziaEntry(
                                db = db,
                                accepted = rawResult,
                                externalName = null,
                            )
                            when (type) {
                                ConfigType.SUBSCRIPTION -> subs += 1
                                ConfigType.SINGLE_URL -> singles += 1
                                ConfigType.RAW_CONFIG -> rawAdded += 1
                                else -> Unit
                            }
                        }
                        is AmneziaUnwrapOutcome.Reject -> {
                            // Each rejection is reported to the diagnostics and appended to the
                            // reason list, so two links refused for the same reason add that
                            // reason twice.
                            AmneziaImportDiag.recordRefusal(rawResult.reason)
                            amneziaSkipReasons += rawResult.reason
                            skipped += 1
                        }
                        // No reason is recorded here, so skipped can exceed the number of reasons
                        // returned.
                        AmneziaUnwrapOutcome.NotAmneziaLink -> skipped += 1
                    }
                }
                is ImportEntry.FetchedConfig -> {
                    // The body behind the URL is unwrapped as an Amnezia link or stored as a raw config;
                    // a failed fetch or an empty body counts as skipped.
                    val body = runCatching {
                        // Both timeouts are 15 seconds; any throwable from the request or from
                        // reading its text becomes a null body through runCatching and ends in the
                        // skipped branch.
                        fetch.get(
                            entry.url,
                            connectTimeoutMs = 15_000, readTimeoutMs = 15_000,
                        ).text
                    }.getOrNull()
                    if (!body.isNullOrBlank()) {
                        // The body is trimmed only for unwrapping; in the non-Amnezia branch the
                        // untrimmed body is what gets stored.
                        val fetched = AmneziaLinkUnwrap.unwrap(body.trim())
                        when (fetched) {
                            is AmneziaUnwrapOutcome.Accept -> {
                                // Unlike the pasted-link case, the list entry's own name is passed
                                // on here as the external name.
                                val type = insertAmneziaEntry(
                                    db = db,
                                    accepted = fetched,
                                    externalName = entry.name,
                                )
                                when (type) {
                                    ConfigType.SUBSCRIPTION -> subs += 1
                                    ConfigType.SINGLE_URL -> singles += 1
                                    ConfigType.RAW_CONFIG -> rawAdded += 1
                                    else -> Unit
                                }
                            }
                            is AmneziaUnwrapOutcome.Reject -> {
                                AmneziaImportDiag.recordRefusal(fetched.reason)
                                amneziaSkipReasons += fetched.reason
                                skipped += 1
                            }
                            AmneziaUnwrapOutcome.NotAmneziaLink -> {
                                // A missing or blank list name gives the fixed name Imported
                                // config.
                                val name = entry.name?.takeIf { it.isNotBlank() } ?: "Imported config"
                                db.configDao().insert(
                                    ConfigEntry(
                                        name = name,
                                        type = ConfigType.RAW_CONFIG,
                                        engine = Engine.AUTO,
                                        rawContent = body,
                                    )
                                )
                                rawAdded += 1
                            }
                        }
                    } else {
                        skipped += 1
                    }
                }
                else -> Unit
            }
        }
        // Each insert above runs on its own, outside a transaction, so an exception partway
        // through leaves earlier rows in place and skips this refresh.
        ShimmerWidgetProvider.refreshAll(ctx)
        ImportResult(
            addedSubs = subs, addedSingles = singles, addedRaw = rawAdded,
            skipped = skipped, skippedAmneziaReasons = amneziaSkipReasons.toList(),
        )
    }

    /**
     * Inserts an accepted Amnezia config as the entry that
     * [AddConfigBottomSheet.amneziaEntryFields] builds for it and returns its type.
     */
    private suspend fun insertAmneziaEntry(
        db: AppDatabase,
        accepted: AmneziaUnwrapOutcome.Accept,
        externalName: String?,
    ): ConfigType {
        // The type, engine and content come from the same helper the add-config sheet uses, and
        // the type is returned so the caller can pick its counter.
        val entryFields = AddConfigBottomSheet.amneziaEntryFields(accepted.config)
        db.configDao().insert(
            ConfigEntry(
                name = AmneziaImportName.choose(
                    description = accepted.description,
                    externalName = externalName,
                    readyText = accepted.config,
                ),
                type = entryFields.type,
                engine = entryFields.engine,
                rawContent = entryFields.content,
            )
        )
        return entryFields.type
    }

    /**
     * Any throwable from URI parsing, not only a syntax error, yields the fallback name.
     */
    private fun subscriptionDefaultName(url: String): String = try {
        java.net.URI(url).host ?: "Subscription"
    } catch (_: Throwable) { "Subscription" }

    // === JSON-bundle format ===

    suspend fun exportJsonBackup(ctx: Context, db: AppDatabase): String = withContext(Dispatchers.IO) {
        val root = JSONObject()
        root.put("version", FORMAT_VERSION)
        root.put("app", "shimmer-proxy")
        // The timestamp is ISO-style UTC with a literal Z, e.g. 2020-01-31T08:05:00Z; the importer
        // never reads it.
        root.put("exported_at", java.text.SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US
        ).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            .format(java.util.Date()))

        val entries = JSONArray()
        // Child rows are left out; only entries whose parentId is null are exported.
        db.configDao().getAll()
            .filter { it.parentId == null }
            .forEach { e ->
                val o = JSONObject()
                // Type and engine are written as enum constant names and read back with valueOf,
                // so renaming a constant makes old bundles skip that entry or fall back to AUTO.
                o.put("type", e.type.name)
                o.put("name", e.name)
                o.put("engine", e.engine.name)
                // This is written for every entry, so any restored bundle from this export with a
                // known-type entry takes the manual-order path on import.
                o.put("manual_order", e.manualOrder)
                // A row of any other type is still written with type, name, engine and order but
                // no content key; on import it is neither added nor counted as skipped.
                when (e.type) {
                    ConfigType.SUBSCRIPTION -> {
                        o.put("url", e.rawContent)
                        // A zero or negative value is left out, and the importer reads a missing
                        // key back as 0.
                        if (e.lastUpdated > 0L) o.put("last_updated", e.lastUpdated)
                    }
                    ConfigType.SINGLE_URL -> o.put("uri", e.rawContent)
                    ConfigType.RAW_CONFIG -> o.put("raw", e.rawContent)
                    else -> {}
                }
                entries.put(o)
            }
        root.put("entries", entries)

        val s = JSONObject()
        s.put("split_mode", SettingsStore.splitMode(ctx).name)
        s.put("bypass_apps_exclude", JSONArray(SettingsStore.bypassAppsExcludeRaw(ctx).toList()))
        s.put("bypass_apps_include", JSONArray(SettingsStore.bypassAppsIncludeRaw(ctx).toList()))
        s.put("ru_bypass", SettingsStore.ruBypass(ctx))
        s.put("lan_bypass", SettingsStore.lanBypass(ctx))
        s.put("prefer_ipv6_endpoint", SettingsStore.preferIpv6Endpoint(ctx))
        s.put("log_level", SettingsStore.logLevel(ctx))
        s.put("list_sort_mode", SettingsStore.listSortMode(ctx).name)
        s.put("list_sort_ascending", SettingsStore.listSortAscending(ctx))
        // The share settings are read once so that mode, address, port and credentials all come
        // from the same snapshot.
        val share = SettingsStore.shareSettings(ctx)
        // Both the legacy flag and connection_mode are written; shareRestoreOf prefers
        // connection_mode and passes the flag along only as the legacy value.
        s.put("proxy_enabled", SettingsStore.proxyEnabled(ctx))
        s.put("proxy_bind_address", share.bindAddress)
        s.put("proxy_port", share.port)
        s.put("connection_mode", share.mode.name)
        s.put("proxy_auth_enabled", share.authEnabled)
        // The bundle carries the proxy credentials as well.
        s.put("proxy_auth_user", share.user)
        s.put("proxy_auth_pass", share.pass)
        root.put("settings", s)

        // Indenting by 2 spaces only affects layout; the importer parses it either way.
        root.toString(2)
    }

    suspend fun importJsonBackup(ctx: Context, db: AppDatabase, content: String): ImportResult =
        withContext(Dispatchers.IO) {
            // Text that is not a JSON object returns an error result before anything is written.
            val root = try { JSONObject(content) } catch (_: Throwable) {
                return@withContext ImportResult(error = "Невалидный JSON")
            }
            val version = root.optInt("version", -1)
            if (version != FORMAT_VERSION) {
                return@withContext ImportResult(error = "Несовместимая версия бэкапа (v$version, поддерживается v$FORMAT_VERSION)")
            }
            // A missing entries array is treated as empty, so a settings-only bundle still
            // restores its settings.
            val entries = root.optJSONArray("entries") ?: JSONArray()
            var addedSubs = 0; var addedSingles = 0; var addedRaw = 0; var skipped = 0
            val plannedEntries = mutableListOf<ConfigEntry>()
            // Set when any entry with a known type carries `manual_order`.
            var backupHasManualOrder = false
            for (i in 0 until entries.length()) {
                // Elements that are not objects are passed over without being counted as skipped.
                val o = entries.optJSONObject(i) ?: continue
                // A missing or unknown type name makes valueOf throw, which is caught and counted
                // as one skipped entry.
                val type = runCatching { ConfigType.valueOf(o.optString("type")) }.getOrNull()
                if (type == null) { skipped += 1; continue }
                // optString returns an empty string for a missing key, so both an absent and a
                // blank name become Imported.
                val name = o.optString("name").let { if (it.isBlank()) "Imported" else it }
                // An unknown engine name falls back to AUTO rather than skipping the entry.
                val engine = runCatching { Engine.valueOf(o.optString("engine", "AUTO")) }.getOrNull()
                    ?: Engine.AUTO
                // The flag is set before the content check, so an entry later skipped for blank
                // content still turns on the manual-order path.
                if (o.has("manual_order")) backupHasManualOrder = true
                val manualOrder = o.optInt("manual_order", 0)
                // Entries are only collected here, not inserted, so the whole batch can be ordered
                // by one decision inside the transaction and counted before any write.
                when (type) {
                    ConfigType.SUBSCRIPTION -> {
                        val url = o.optString("url")
                        // A blank URL skips the entry; the counters rise only once a row is
                        // planned, so each planned row is counted exactly once.
                        if (url.isBlank()) { skipped += 1; continue }
                        plannedEntries += ConfigEntry(
                            name = name, type = type, engine = engine, rawContent = url,
                            lastUpdated = o.optLong("last_updated", 0L),
                            manualOrder = manualOrder,
                        )
                        addedSubs += 1
                    }
                    ConfigType.SINGLE_URL -> {
                        val uri = o.optString("uri")
                        if (uri.isBlank()) { skipped += 1; continue }
                        plannedEntries += ConfigEntry(
                            name = name, type = type, engine = engine, rawContent = uri,
                            manualOrder = manualOrder,
                        )
                        addedSingles += 1
                    }
                    ConfigType.RAW_CONFIG -> {
                        val rawCfg = o.optString("raw")
                        if (rawCfg.isBlank()) { skipped += 1; continue }
                        plannedEntries += ConfigEntry(
                            name = name, type = type, engine = engine, rawContent = rawCfg,
                            manualOrder = manualOrder,
                        )
                        addedRaw += 1
                    }
                    else -> {}
                }
            }
            // Sort settings as they were before the import.
            val sortMode = SettingsStore.listSortMode(ctx)
            // Reading the sort settings here, before applySettings can overwrite them from the
            // bundle, makes the ordering decision use the device's current sort.
            val sortAsc = SettingsStore.listSortAscending(ctx)
            // The order updates and all inserts commit together; an exception inside rolls every
            // one of them back and the settings below are never applied.
            db.withTransaction {
                if (backupHasManualOrder) {
                    // The decision sees the existing rows as they were before any import insert,
                    // together with the planned list in bundle order.
                    val planned = ManualOrderEntry.decide(
                        ManualOrderEntry.Request(
                            entry = ManualOrderEntry.Entry.RESTORE,
                            all = db.configDao().getAll(),
                            mode = sortMode,
                            ascending = sortAsc,
                            imported = plannedEntries,
                        )
                    )
                    // Any outcome other than Assigned inserts every planned entry with manual
                    // order 0.
                    when (planned) {
                        is ManualOrderEntry.Assigned -> {
                            // rootValues carries new order values for existing root rows, and the
                            // bulk update is skipped when there are none.
                            if (planned.rootValues.isNotEmpty()) {
                                db.configDao().setManualOrders(planned.rootValues)
                            }
                            // importedValues lines up with plannedEntries by index; with three
                            // planned entries and two values, the third entry gets 0.
                            plannedEntries.forEachIndexed { i, entry ->
                                // Entries without an assigned value get 0.
                                db.configDao().insert(entry.copy(manualOrder = planned.importedValues.getOrElse(i) { 0 }))
                            }
                            // Roots counts renumbered existing roots plus imported entries given a
                            // value of at least 1; e.g. four root values and imported values 5, 6,
                            // 0 give 6. Children is always 0 here.
                            ManualOrderLog.entered(
                                entry = ManualOrderEntry.Entry.RESTORE.logName,
                                roots = planned.rootValues.size + planned.importedValues.count { it >= 1 },
                                children = 0,
                                overwrote = planned.overwrote,
                                offset = planned.offset,
                            )
                        }
                        else -> plannedEntries.forEach { db.configDao().insert(it.copy(manualOrder = 0)) }
                    }
                } else {
                    // Without manual_order in the bundle, existing rows keep their order and every
                    // imported row gets 0.
                    plannedEntries.forEach { db.configDao().insert(it.copy(manualOrder = 0)) }
                }
            }

            // The `settings` block is optional.
            var settingsRestored = false
            // Settings are applied only after the transaction commits, and they are not part of
            // it.
            root.optJSONObject("settings")?.let { applySettings(ctx, it); settingsRestored = true }
            ShimmerWidgetProvider.refreshAll(ctx)
            ImportResult(
                addedSubs = addedSubs,
                addedSingles = addedSingles,
                addedRaw = addedRaw,
                skipped = skipped,
                settingsRestored = settingsRestored,
            )
        }

    /**
     * Each setting is written only when its key is present, so keys missing from an older bundle
     * leave the current values unchanged. Both app lists are restored before the split mode.
     */
    private fun applySettings(ctx: Context, s: JSONObject) {
        s.optJSONArray("bypass_apps_exclude")?.let {
            SettingsStore.setBypassAppsForMode(ctx, SplitMode.EXCLUDE, jsonArrToStringSet(it))
        }
        s.optJSONArray("bypass_apps_include")?.let {
            SettingsStore.setBypassAppsForMode(ctx, SplitMode.INCLUDE, jsonArrToStringSet(it))
        }
        if (s.has("split_mode")) {
            // An unknown split mode name is ignored and the current mode stays.
            runCatching { SplitMode.valueOf(s.optString("split_mode")) }
                .getOrNull()?.let { SettingsStore.setSplitMode(ctx, it) }
        }
        // The default true applies only when the key exists but optBoolean cannot read it as a
        // boolean, e.g. a number.
        if (s.has("ru_bypass")) SettingsStore.setRuBypass(ctx, s.optBoolean("ru_bypass", true))
        if (s.has("lan_bypass")) SettingsStore.setLanBypass(ctx, s.optBoolean("lan_bypass", true))
        if (s.has("prefer_ipv6_endpoint")) {
            SettingsStore.setPreferIpv6Endpoint(ctx, s.optBoolean("prefer_ipv6_endpoint", true))
        }
        // The value is stored as given; optString turns a non-string value into its text form.
        if (s.has("log_level")) SettingsStore.setLogLevel(ctx, s.optString("log_level", "warning"))
        if (s.has("list_sort_mode")) {
            // An unknown sort mode name is ignored, like an unknown split mode.
            runCatching { SettingsStore.SortMode.valueOf(s.optString("list_sort_mode")) }
                .getOrNull()?.let { SettingsStore.setListSortMode(ctx, it) }
        }
        if (s.has("list_sort_ascending")) {
            SettingsStore.setListSortAscending(ctx, s.optBoolean("list_sort_ascending", true))
        }
        // Share/listener settings are applied only when the bundle carries them.
        shareRestoreOf(s)?.let { SettingsStore.restoreShareSettings(ctx, it) }
    }

    /**
     * Returns `null` when the bundle carries none of the share settings.
     * Without `connection_mode` the mode is derived from the legacy `proxy_enabled`
     * flag and the auth keys are not read.
     */
    internal fun shareRestoreOf(s: JSONObject): SettingsStore.ShareRestore? {
        // Each value stays null when its key is absent, so absent and false remain distinct in
        // ShareRestore. The defaults apply only to present values that cannot be read, e.g. a
        // proxy_port of abc gives 8080.
        val proxyEnabled = if (s.has("proxy_enabled")) s.optBoolean("proxy_enabled", false) else null
        val bind = if (s.has("proxy_bind_address")) s.optString("proxy_bind_address", "0.0.0.0") else null
        val port = if (s.has("proxy_port")) s.optInt("proxy_port", 8080) else null
        // With connection_mode present, the auth flag, user and pass are each taken only when
        // their own key exists.
        val restore = if (s.has("connection_mode")) {
            SettingsStore.ShareRestore(
                legacyProxyEnabled = proxyEnabled,
                mode = ConnectionMode.parse(s.optString("connection_mode")),
                bindAddress = bind,
                port = port,
                authEnabled = if (s.has("proxy_auth_enabled"))
                    s.optBoolean("proxy_auth_enabled", false)
                else null,
                user = if (s.has("proxy_auth_user")) s.optString("proxy_auth_user", "") else null,
                pass = if (s.has("proxy_auth_pass")) s.optString("proxy_auth_pass", "") else null,
            )
        } else {
            // In the legacy path, proxy_enabled decides the mode and also switches auth off. User
            // and pass are not passed even when the bundle has them.
            SettingsStore.ShareRestore(
                legacyProxyEnabled = proxyEnabled,
                mode = if (proxyEnabled != null) ConnectionMode.fromLegacyProxyEnabled(proxyEnabled) else null,
                bindAddress = bind,
                port = port,
                authEnabled = if (proxyEnabled != null) false else null,
            )
        }
        // A settings block without any share keys, e.g. one holding only ru_bypass, leaves every
        // field null and returns null, so the share settings are left untouched.
        val isEmpty = restore.legacyProxyEnabled == null && restore.mode == null &&
            restore.bindAddress == null && restore.port == null &&
            restore.authEnabled == null && restore.user == null && restore.pass == null
        return if (isEmpty) null else restore
    }

    private fun jsonArrToStringSet(arr: JSONArray): Set<String> {
        // The set is sized to the array length as an upper bound, because blank items are dropped
        // and duplicates collapse into one.
        val out = HashSet<String>(arr.length())
        for (i in 0 until arr.length()) {
            val v = arr.optString(i)
            if (v.isNotBlank()) out += v
        }
        return out
    }
}
