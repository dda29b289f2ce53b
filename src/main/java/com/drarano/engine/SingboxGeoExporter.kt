package com.drarano.engine

import android.content.Context
import android.util.Log
import com.drarano.db.profile.CustomGeositeStore
import com.drarano.db.profile.GeoAssets
import com.drarano.db.profile.GeoCategoryRepository
import com.drarano.db.profile.GeoKind
import com.drarano.db.profile.GeoSource
import com.drarano.db.profile.ProfileWithActions
import com.drarano.db.profile.TargetType
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Builds sing-box rule-set (`.srs`) entries for a profile's GEO rules,
 * resolving each GEO target by its [GeoSource]:
 *
 * - **ONLINE** — resolved via [GeoCategoryRepository.ensureCached]
 *   (source "loyalsoldier" unless the value names one) and converted .dat→.srs.
 * - **BUNDLED** — precompiled `.srs` paths for the RU categories when
 *   given, otherwise the APK-bundled `.dat` (`assets/geoip.dat` /
 *   `assets/geosite.dat`) converted via [SrsConverter].
 * - **CUSTOM** — the user-imported `.dat`, converted via [SrsConverter];
 *   skipped if none imported.
 *
 * Conversions are cached under `filesDir/srs-cache/{src}/` keyed by category
 * + source `.dat` mtime, so a newer `.dat` regenerates the `.srs`.
 * If [SrsConverter] is unavailable, conversion steps are skipped.
 */
object SingboxGeoExporter {

    private const val TAG = "SingboxGeoExporter"

    // Time budget for fetching an online .dat.
    private const val GEO_ONLINE_BUDGET_MS = 10_000L

    /** A sing-box rule-set entry: its tag and the path of its `.srs` file. */
    data class RuleSet(val tag: String, val srsPath: String)

    /**
     * Resolve all needed sing-box [RuleSet] entries for a profile.
     *
     * @param bundledGeoipSrsPath precompiled geoip-ru `.srs`, if present.
     * @param bundledGeositeSrsPath precompiled geosite-ru `.srs`, if present.
     */
    fun prepare(
        context: Context,
        profile: ProfileWithActions?,
        bundledGeoipSrsPath: String?,
        bundledGeositeSrsPath: String?,
    ): List<RuleSet> {
        // Drop cached geo assets if the APK was updated since the last run.
        GeoAssets.invalidateIfApkUpdated(context)
        /**
         * Asset invalidation runs even for a null profile, before this early return.
         */
        if (profile == null) return emptyList()

        val out = ArrayList<RuleSet>()
        /**
         * Tags already emitted; the first target producing a tag wins and later ones are dropped.
         */
        val seen = HashSet<String>()
        val repo = GeoCategoryRepository(context)
        // Resolved lazily so profiles without CUSTOM targets never touch
        // the import store.
        val customSitePath = lazy { CustomGeositeStore.current(context, GeoKind.SITE)?.path }
        val customIpPath = lazy { CustomGeositeStore.current(context, GeoKind.IP)?.path }

        // Single pass over actions × GEO targets; each target is resolved
        // by its GeoSource and deduplicated by tag.
        for (action in profile.actions) {
            for (target in action.targets) {
                if (target.targetType != TargetType.GEO) continue
                // GEO targets with no source are skipped entirely.
                val source = target.geoSource ?: continue
                // A missing kind is treated as a site category.
                val kind = target.geoKind ?: GeoKind.SITE
                val ruleSet = when (source) {
                    GeoSource.BUNDLED -> resolveBundled(
                        context,
                        target.value,
                        kind,
                        bundledGeoipSrsPath,
                        bundledGeositeSrsPath,
                    )
                    GeoSource.ONLINE -> resolveOnline(context, repo, target.value, kind)
                    GeoSource.CUSTOM -> resolveCustom(
                        context,
                        if (kind == GeoKind.IP) customIpPath.value else customSitePath.value,
                        target.value,
                        kind,
                    )
                } ?: continue
                // Different values can collide here: IP "ru" and "geoip-ru" both yield tag
                // "geoip-ru" when the precompiled file is given.
                if (seen.add(ruleSet.tag)) out.add(ruleSet)
            }
        }
        return out
    }

    /** BUNDLED source fetcher. Source order: precompiled `.srs` for
     *  ru/geoip-ru/geosite-ru when given, APK-bundled `.dat` → SRS for
     *  everything else. */
    private fun resolveBundled(
        context: Context,
        category: String,
        kind: GeoKind,
        bundledGeoipSrsPath: String?,
        bundledGeositeSrsPath: String?,
    ): RuleSet? {
        // Lowercased so "RU" and "ru" share one tag, cache file and lookup name.
        val lc = category.lowercase()

        // Always check for precompiled .srs assets first for the default set members.
        return when {
            // Precompiled entries keep the bare tag, without the "__bundled" suffix that converted
            // entries get.
            kind == GeoKind.IP && (lc == "ru" || lc == "geoip-ru" || lc == "ip-ru") &&
                bundledGeoipSrsPath != null ->
                // Link directly since this is pre-compiled and doesn't need the srs-cache conversion.
                RuleSet("geoip-ru", bundledGeoipSrsPath)

            kind == GeoKind.SITE && (lc == "ru" || lc == "category-ru" || lc == "geosite-ru") &&
                bundledGeositeSrsPath != null ->
                RuleSet("geosite-ru", bundledGeositeSrsPath)

            // IP files are prefixed "geoip-" so an IP and a site category of the same name never
            // share a cache file. The lookup name stays unprefixed.
            kind == GeoKind.IP -> {
                val dat = ensureBundledDat(context, "geoip.dat") ?: return null
                convertToSrsCached(context, "bundled", "geoip-$lc", dat, ip = true, lookupName = lc)
            }

            else -> {
                val dat = ensureBundledDat(context, "geosite.dat") ?: return null
                convertToSrsCached(context, "bundled", lc, dat, lookupName = lc)
            }
        }
    }

    /** `assets/{name}` copied to `filesDir/bundled-{name}`; an existing
     *  non-empty copy is reused. */
    private fun ensureBundledDat(context: Context, name: String): File? {
        val out = File(context.filesDir, "bundled-$name")
        // Only a non-empty copy counts as present; an empty file is re-extracted.
        if (out.exists() && out.length() > 0L) return out
        return try {
            context.assets.open(name).use { inp ->
                out.outputStream().use { o -> inp.copyTo(o) }
            }
            out
        } catch (e: Exception) {
            Log.e(TAG, "Failed to extract assets/$name to bundled-$name", e)
            out.delete()
            null
        }
    }

    /** ONLINE source fetcher. `repo.ensureCached` provides the `.dat`,
     *  which is converted to `.srs`. Unavailable within the budget → skip
     *  (logged). */
    private fun resolveOnline(
        context: Context,
        repo: GeoCategoryRepository,
        value: String,
        kind: GeoKind,
    ): RuleSet? {
        // ONLINE `value` is "sourceId/category"; without a prefix the source is "loyalsoldier".
        val slash = value.indexOf('/')
        val owner: String
        val name: String
        // Splits on the first slash only, and only when it is not the first character. "a/b/c"
        // gives owner "a", name "b/c"; "/ru" falls to the default owner with name "/ru".
        if (slash > 0) { owner = value.substring(0, slash); name = value.substring(slash + 1) }
        else { owner = "loyalsoldier"; name = value }
        // Blocks the calling thread for up to 10 s per ONLINE target. A timeout and a null result
        // are both skipped.
        val dat = runBlocking {
            withTimeoutOrNull(GEO_ONLINE_BUDGET_MS) { repo.ensureCached(owner, "$name.dat") }
        } ?: run {
            Log.w(TAG, "ONLINE $owner/$name .dat unavailable or timed out, skipping sing-box rule_set")
            return null
        }
        val ip = kind == GeoKind.IP
        // File and tag take the rules' name, which holds the source, so one category from two
        // sources stays two rule-sets. Example: IP "ru" is cached as
        // srs-cache/online/geoip-loyalsoldier__ru.srs with tag "geoip-loyalsoldier__ru__online".
        val online = ProfileRuleEmitter.onlineName(value)
        return convertToSrsCached(context, "online", if (ip) "geoip-$online" else online, dat, ip = ip, lookupName = name)
    }

    /** CUSTOM source fetcher. Uses the user-imported `.dat` from
     *  [CustomGeositeStore]; skips entirely if no import has been done. */
    private fun resolveCustom(
        context: Context,
        dat: File?,
        category: String,
        kind: GeoKind,
    ): RuleSet? {
        if (dat == null) {
            Log.w(TAG, "CUSTOM source has no user .dat imported, skipping $category")
            return null
        }
        val ip = kind == GeoKind.IP
        return convertToSrsCached(
            context, "custom", if (ip) "geoip-$category" else category, dat, ip = ip, lookupName = category,
        )
    }

    /** Compile a .dat slice into a sing-box binary `.srs` rule-set, cached
     *  under `filesDir/srs-cache/{src}/` keyed by category + source
     *  `.dat` mtime — a newer `.dat` regenerates the `.srs`. */
    private fun convertToSrsCached(
        context: Context,
        src: String,
        tagCategory: String,
        dat: File,
        ip: Boolean = false,
        lookupName: String = tagCategory,
    ): RuleSet? {
        // Checked on every conversion, so a cached .srs is not used while the converter is
        // unavailable.
        if (!SrsConverter.isAvailable()) {
            Log.w(TAG, "SrsConverter not available (old libbox.aar?); $src/$tagCategory skipped")
            return null
        }
        // If the directory already exists, mkdirs does nothing and the code continues.
        val outDir = File(context.filesDir, "srs-cache/$src").apply { mkdirs() }

        val srs = File(outDir, "$tagCategory.srs")

        // Cache only hits when srs exists and is at least as fresh as the
        // current dat; otherwise the srs is regenerated.
        if (!srs.exists() || srs.lastModified() < dat.lastModified()) {
            // Equal mtimes count as a cache hit. Only a strictly newer .dat triggers reconversion.
            val ok = if (ip) {
                SrsConverter.convertIp(dat.absolutePath, lookupName, srs.absolutePath)
            } else {
                SrsConverter.convert(dat.absolutePath, lookupName, srs.absolutePath)
            }
            // A true result alone is not trusted; the output must also exist and be non-empty.
            if (!ok || !srs.exists() || srs.length() == 0L) {
                Log.w(TAG, "Failed to convert $src/$tagCategory .dat→.srs")
                // Deleting matters: a leftover file newer than the .dat would pass the freshness
                // check next time.
                srs.delete() // Remove partial output
                return null
            }
        }

        // Suffix the source so same-named categories from different sources
        // keep distinct tags.
        val tag = "${tagCategory}__$src"
        // Example: CUSTOM site "ru" gives tag "ru__custom", distinct from ONLINE "loyalsoldier__ru__online".
        return RuleSet(tag, srs.absolutePath)
    }

    /** Render a list of [RuleSet]s as a sing-box `rule_set` JSON array
     *  fragment (local-path entries). */
    fun jsonArray(entries: List<RuleSet>): String =
        entries.joinToString(",") { r ->
            """{"tag":"${r.tag}","type":"local","format":"binary","path":"${r.srsPath.replace("\\", "/")}"}"""
        }
}
