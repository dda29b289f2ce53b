/*
 * Turns a profile's actions and their targets into routing rules for mihomo, xray and sing-box.
 * Mihomo rule lines are built here, one line per target. Xray and sing-box rules come from
 * AppRuleBlock and are then filtered by kind. A RuleEmitMode splits catch-all rules from all other
 * rules, so each set can be emitted on its own. The geo helpers map a category, source and kind to
 * each engine's tag naming, and all three share `onlineName` for online categories.
 */
package com.drarano.engine

import android.util.Log
import com.drarano.db.profile.ActionType
import com.drarano.db.profile.GeoKind
import com.drarano.db.profile.GeoSource
import com.drarano.db.profile.ParallelOutbounds
import com.drarano.db.profile.ProfileWithActions
import com.drarano.db.profile.TargetType
import org.json.JSONArray

object ProfileRuleEmitter {

    private const val TAG = "ProfileRuleEmitter"

    /**
     * Null source means no mapping, and a missing kind counts as SITE. Bundled ru aliases map to
     * the built-in tags. For example, ONLINE SITE "Src/Ads" gives "geosite:src__ads__online".
     */
    internal fun xrayGeoTagFor(category: String, source: GeoSource?, kind: GeoKind?): String? {
        // Returning null lets callers skip the target instead of emitting a tag.
        source ?: return null
        val effectiveKind = kind ?: GeoKind.SITE
        val lower = category.lowercase()
        return when (source) {
            // For example, bundled IP "GeoIP-RU" lowercases to "geoip-ru" and gives "geoip:ru",
            // while bundled IP "CN" gives "geoip:cn".
            GeoSource.BUNDLED -> when {
                effectiveKind == GeoKind.IP &&
                    (lower == "ru" || lower == "geoip-ru" || lower == "ip-ru") -> "geoip:ru"
                effectiveKind == GeoKind.SITE && lower == "ru" -> "geosite:category-ru"
                effectiveKind == GeoKind.IP -> "geoip:$lower"
                else -> "geosite:$lower"
            }
            GeoSource.ONLINE -> {
                val cat = onlineName(lower)
                val prefix = if (effectiveKind == GeoKind.IP) "geoip:" else "geosite:"
                "$prefix${cat}__online"
            }
            GeoSource.CUSTOM -> {
                val prefix = if (effectiveKind == GeoKind.IP) "geoip:" else "geosite:"
                "$prefix${lower}__custom"
            }
        }
    }

    /**
     * Returns the rule type and its value. For example, ONLINE IP "Src/X" gives ("GEOIP",
     * "src__x__online"). Unlike xray, bundled SITE "ru" stays "ru".
     */
    private fun mihomoGeoFor(category: String, source: GeoSource?, kind: GeoKind?): Pair<String, String>? {
        source ?: return null
        val effectiveKind = kind ?: GeoKind.SITE
        val lower = category.lowercase()
        val prefix = if (effectiveKind == GeoKind.IP) "GEOIP" else "GEOSITE"
        return when (source) {
            GeoSource.BUNDLED -> when {
                effectiveKind == GeoKind.IP &&
                    (lower == "ru" || lower == "geoip-ru" || lower == "ip-ru") -> "GEOIP" to "ru"
                else -> prefix to lower
            }
            GeoSource.ONLINE -> prefix to "${onlineName(lower)}__online"
            GeoSource.CUSTOM -> prefix to "${lower}__custom"
        }
    }

    /**
     * Source and category joined by "__" at the first slash, so "a/b/c" becomes "a__b/c" and one
     * category from two sources keeps two tags. No slash, or a slash at index 0, means the
     * "loyalsoldier" source.
     */
    internal fun onlineName(value: String): String {
        val slash = value.indexOf('/')
        // For example, "ads" gives "loyalsoldier__ads", and "/ads" has its slash at index 0, so it
        // gives "loyalsoldier__/ads".
        return if (slash > 0) "${value.substring(0, slash)}__${value.substring(slash + 1)}" else "loyalsoldier__$value"
    }

    /**
     * Modes work through the two predicates below: SPECIFIC keeps every rule except catch-all
     * rules, CATCH_ALL keeps only catch-all rules, and ALL keeps both.
     */
    enum class RuleEmitMode {

        SPECIFIC,

        CATCH_ALL,

        ALL
    }

    private fun emitsSpecific(mode: RuleEmitMode): Boolean = mode != RuleEmitMode.CATCH_ALL
    private fun emitsCatchAll(mode: RuleEmitMode): Boolean = mode != RuleEmitMode.SPECIFIC

    fun singboxRules(
        profile: ProfileWithActions,
        mode: RuleEmitMode = RuleEmitMode.ALL,
    ): String {
        // Rules of kind PROFILE_CATCH_ALL survive only when the mode emits catch-all rules, and
        // every other kind survives only when the mode emits specific rules.
        return AppRuleBlock.renderSingboxProfile(
            AppRuleBlock.singboxProfile(profile).filter { rule ->
                if (rule.kind == AppRuleBlock.Kind.PROFILE_CATCH_ALL) emitsCatchAll(mode)
                else emitsSpecific(mode)
            },
        )
    }

    fun xrayRules(
        profile: ProfileWithActions,
        mode: RuleEmitMode = RuleEmitMode.ALL,
    ): String = AppRuleBlock.renderXrayTemplate(xraySlice(profile, mode))

    /**
     * Adds the same filtered slice that `xrayRules` renders, but writes it into an existing
     * JSONArray instead of returning text.
     */
    fun appendXrayRulesTo(
        target: JSONArray,
        profile: ProfileWithActions,
        mode: RuleEmitMode = RuleEmitMode.ALL,
    ) = AppRuleBlock.appendXrayJson(target, xraySlice(profile, mode))

    private fun xraySlice(profile: ProfileWithActions, mode: RuleEmitMode) =
        AppRuleBlock.xrayProfile(profile).filter { rule ->
            if (rule.kind == AppRuleBlock.Kind.PROFILE_CATCH_ALL) emitsCatchAll(mode)
            else emitsSpecific(mode)
        }

    /**
     * Builds sing-box rule-set names. For example, bundled SITE "category-ru" gives "geosite-ru",
     * bundled IP "CN" gives "geoip-cn__bundled", and ONLINE IP "a/b" gives "geoip-a__b__online".
     */
    internal fun singboxRuleSetFor(category: String, source: GeoSource?, kind: GeoKind?): String? {
        source ?: return null
        val effectiveKind = kind ?: GeoKind.SITE
        val lower = category.lowercase()
        return when (source) {
            GeoSource.BUNDLED -> when {
                effectiveKind == GeoKind.SITE &&
                    (lower == "ru" || lower == "category-ru" || lower == "geosite-ru") -> "geosite-ru"
                effectiveKind == GeoKind.IP &&
                    (lower == "ru" || lower == "geoip-ru" || lower == "ip-ru") -> "geoip-ru"
                effectiveKind == GeoKind.IP -> "geoip-${lower}__bundled"
                else -> "${lower}__bundled"
            }
            GeoSource.ONLINE -> {
                val base = if (effectiveKind == GeoKind.IP) "geoip-" else ""
                "$base${onlineName(lower)}__online"
            }
            GeoSource.CUSTOM -> {
                val base = if (effectiveKind == GeoKind.IP) "geoip-" else ""
                "$base${lower}__custom"
            }
        }
    }

    fun mihomoRules(
        profile: ProfileWithActions,
        mode: RuleEmitMode = RuleEmitMode.ALL,
    ): List<String> {
        val out = mutableListOf<String>()
        for (actionWithTargets in profile.actions) {
            val action = actionWithTargets.action
            // A PROXY action with no connection id falls back to the literal "PROXY" policy.
            val policy = when (action.action) {
                ActionType.PROXY -> action.proxyConnectionId
                    ?.let { ParallelOutbounds.connTag(it) } ?: "PROXY"
                ActionType.BYPASS -> "DIRECT"
                ActionType.BLOCK -> "REJECT"
            }
            // Lines come out in action order and then in target order, and each target yields at
            // most one line.
            for (target in actionWithTargets.targets) {
                when (target.targetType) {
                    TargetType.SUFFIX -> if (emitsSpecific(mode)) out.add("DOMAIN-SUFFIX,${target.value},$policy")
                    TargetType.FULL -> if (emitsSpecific(mode)) out.add("DOMAIN,${target.value},$policy")
                    TargetType.KEYWORD -> if (emitsSpecific(mode)) out.add("DOMAIN-KEYWORD,${target.value},$policy")
                    TargetType.REGEX -> if (emitsSpecific(mode)) out.add("DOMAIN-REGEX,${target.value},$policy")
                    // IP-CIDR lines get the no-resolve flag.
                    TargetType.CIDR -> if (emitsSpecific(mode)) out.add("IP-CIDR,${target.value},$policy,no-resolve")
                    TargetType.GEO -> {
                        // `continue` moves on to the next target without logging.
                        if (!emitsSpecific(mode)) continue
                        val geo = mihomoGeoFor(target.value, target.geoSource, target.geoKind)
                        if (geo == null) {
                            Log.w(TAG, "Skipping unsupported GEO target: source=${target.geoSource} category=${target.value}")
                            continue
                        }
                        // Only GEOIP lines get no-resolve, and GEOSITE lines stay unflagged.
                        val mihomoNoResolve = if (geo.first == "GEOIP") ",no-resolve" else ""
                        out.add("${geo.first},${geo.second},$policy$mihomoNoResolve")
                    }
                    // Under SPECIFIC mode, an ALL target produces no MATCH line.
                    TargetType.ALL -> if (emitsCatchAll(mode)) out.add("MATCH,$policy")
                }
            }
        }
        return out
    }
}
