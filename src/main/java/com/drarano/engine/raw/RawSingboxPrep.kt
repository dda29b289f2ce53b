/*
 * Prepares a user-supplied sing-box JSON document for launch by layering the app's own pieces onto
 * it. prepare reads the document's shape, refuses when the planned insertions conflict, applies
 * any DNS override, drops tun inbounds when sharing without tun, and appends the test and share
 * socks inbounds. When the prep state is Applied it puts its own route rules ahead of the
 * author's, merges rule-set declarations with renaming on tag collision, and adds role and sibling
 * outbounds. Otherwise it only prepends a sniff rule for the share listener. The helpers edit the
 * parsed JSONObject in place, and the document is serialized once at the end.
 */
package com.drarano.engine.raw

import com.drarano.SingboxConfig
import com.drarano.db.Engine
import com.drarano.db.profile.ParallelOutbounds
import com.drarano.db.profile.ProfileWithActions
import com.drarano.dto.DnsConfig
import com.drarano.engine.AppRuleBlock
import com.drarano.engine.LiftSnapshot
import com.drarano.engine.ShareListenerRender
import com.drarano.engine.SingboxGeoExporter
import org.json.JSONArray
import org.json.JSONObject

object RawSingboxPrep {

    /**
     * Tag of the injected share inbound; the sniff rule targets it, and author rules bound to a
     * tun inbound gain it as an extra inbound.
     */
    private const val SHARE_TAG = "socks-proxy-in"
    private const val TEST_TAG = "socks-test-in"

    sealed interface Outcome {
        /** The document to launch, with the DNS overlay, merged rules and
         *  the test + share inbounds; [state] is null when the document
         *  could not be read or parsed. */
        data class Prepared(val document: String, val state: RawPrepState?) : Outcome
        /** Our insertions conflict with the document; [reason] says how. */
        data class Refused(val reason: String) : Outcome
    }

    data class Inputs(
        /** Test inbound port; 0 or less = no test inbound. */
        val testPort: Int,
        val testUser: String,
        val testPass: String,
        val share: LiftSnapshot?,
        /** True = the share listener is suppressed. */
        val shareSuppressed: Boolean,
        val profile: ProfileWithActions?,
        val sitesProxy: Set<String>,
        val sitesDirect: Set<String>,
        val ruBypass: Boolean,
        val lanBypass: Boolean,
        val ruGeoipSrsPath: String?,
        val ruGeositeSrsPath: String?,
        val extraRuleSets: List<SingboxGeoExporter.RuleSet>,
        val plan: ParallelOutbounds.GenericPlan?,
        /** Custom DNS servers; null = leave the doc's own DNS. */
        val dnsOverride: DnsConfig?
    ) {
        /**
         * Prints only the test port, share snapshot, suppression flag and whether a profile is
         * present, so the test username and password stay out of the string.
         */
        override fun toString(): String =
            "RawSingboxPrep.Inputs(testPort=$testPort, share=$share, suppressed=$shareSuppressed, profile=${profile != null})"
    }

    fun prepare(rawDoc: String, inputs: Inputs): Outcome {
        val analysis = RawDocumentShape.read(Engine.SINGBOX, rawDoc)
        // The JSON is parsed only when the shape analysis succeeded, so a null analysis alone is
        // enough to take the fallback path.
        val root = if (analysis != null) runCatching { JSONObject(rawDoc) }.getOrNull() else null
        // Unreadable / unparseable: only the DNS overlay is applied.
        if (analysis == null || root == null) {
            // Fallback works on the raw string rather than a parsed tree, and the null state tells
            // the caller that no merge took place.
            return Outcome.Prepared(
                inputs.dnsOverride?.let {
                    SingboxConfig.applyCustomDnsToRawJson(rawDoc, it)
                } ?: rawDoc,
                null
            )
        }
        val state = RawPrepState.of(analysis)
        // Decides between the full merge and the sniff-rule-only path further down.
        val applied = state == RawPrepState.Applied

        // All three values are required; for example port 1080 with an empty password gives no
        // test inbound and no test rule.
        val hasTest = inputs.testPort > 0 && inputs.testUser.isNotEmpty() && inputs.testPass.isNotEmpty()
        val share = ShareListenerRender.of(inputs.share, inputs.shareSuppressed)
        val plan = inputs.plan
        val siblings = plan?.siblings ?: emptyList()

        // Refuse when our insertions conflict with the document.
        val set = InsertionSet.of(analysis, state, hasTest, inputs.share, inputs.shareSuppressed,
            siblings.map { it.tag })
        // The conflict check runs before root is changed, so a refusal returns without any partial
        // edits.
        InsertionConflict.check(analysis, set)?.let { return Outcome.Refused(it) }

        // DNS overlay first, then the merge when Applied.
        inputs.dnsOverride?.let { SingboxConfig.applyCustomDnsToRoot(root, it, applied) }

        // Share mode without tun: drop the document's tun inbounds but keep
        // all routing.
        val dropTun = inputs.share?.mode?.hasTun == false

        val inbounds = root.optJSONArray("inbounds")
        val keep = JSONArray()
        if (inbounds != null) {
            for (i in 0 until inbounds.length()) {
                val node = inbounds.opt(i)
                // The type is matched case-insensitively; non-object entries and entries without a
                // string type are always kept.
                if (dropTun && (node as? JSONObject)?.opt("type")
                        ?.let { it is String && it.equals("tun", ignoreCase = true) } == true
                ) continue
                keep.put(node)
            }
        }
        // The test inbound listens on loopback only and requires the test username and password.
        if (hasTest) {
            keep.put(
                JSONObject()
                    .put("type", "socks")
                    .put("tag", TEST_TAG)
                    .put("listen", "127.0.0.1")
                    .put("listen_port", inputs.testPort)
                    .put(
                        "users", JSONArray().put(
                            JSONObject()
                                .put("username", inputs.testUser)
                                .put("password", inputs.testPass)
                        )
                    )
            )
        }
        if (share != null) {
            keep.put(
                JSONObject()
                    .put("type", "socks")
                    .put("tag", SHARE_TAG)
                    .put("listen", share.bindAddress)
                    .put("listen_port", share.port)
            )
            // The last element of keep is the share inbound put just above, so the cast holds and
            // the users array lands on that inbound.
            share.credentials?.let { creds ->
                keep.opt(keep.length() - 1).let { (it as JSONObject).put(
                    "users",
                    JSONArray().put(
                        JSONObject()
                            .put("username", creds.user)
                            .put("password", creds.pass)
                    )
                ) }
            }
        }
        // Only rewrite "inbounds" if it existed or we injected ours; never
        // coin an inbounds array the author had none of.
        if (inbounds != null || keep.length() > 0) root.put("inbounds", keep)

        // Declared var because the sniff-only branch may have to create the route object and its
        // rules array.
        var routeNode = root.optJSONObject("route")
        var rules = routeNode?.optJSONArray("rules")
        // Rules bound to a tun inbound also get the share listener.
        if (share != null && rules != null) {
            // Runs before the merge, and the merged array reuses these same rule objects, so the
            // added share binding carries through to the final rules.
            for (i in 0 until rules.length()) {
                rules.optJSONObject(i)?.let {
                    addShareBinding(it, analysis.tunInbounds)
                }
            }
        }
        // Sniff rule for the share listener, placed ahead of the other rules.
        val shimRule = if (share != null) {
            JSONObject()
                .put("inbound", SHARE_TAG)
                .put("action", "sniff")
        } else {
            null
        }

        if (applied) {
            val assignmentTags = plan?.siblings?.map { it.tag }?.toSet() ?: emptySet()
            val result = AppRuleBlock.rawJsonResolver(analysis, assignmentTags)
            val merged = JSONArray()
            // The test rule goes first so traffic from the test inbound reaches "proxy" before any
            // other rule can match it.
            if (hasTest) merged.put(
                JSONObject()
                    .put("inbound", TEST_TAG)
                    .put("outbound", "proxy")
            )
            shimRule?.let { merged.put(it) }
            val ours = AppRuleBlock.singbox(
                inputs.profile, inputs.sitesProxy, inputs.sitesDirect, inputs.ruBypass, inputs.lanBypass,
                inputs.ruGeoipSrsPath, inputs.ruGeositeSrsPath
            )
            // ownStart and ownEnd bound the app's own block, so a later rule-set rename only
            // touches those rules and never the author's.
            val ownStart = merged.length()
            AppRuleBlock.appendSingboxJson(merged, ours, result)
            val ownEnd = merged.length()
            // The author's rules follow the app's block, keeping their original order.
            if (rules != null) for (i in 0 until rules.length()) merged.put(rules.get(i))
            val route = routeNode!!
            route.put("rules", merged)

            // rule-set tag union: copy overlay sets not already declared,
            // rename on tag collision with a different path.
            val overlay = AppRuleBlock.singboxRuleSets(
                inputs.ruGeoipSrsPath, inputs.ruGeositeSrsPath, inputs.extraRuleSets
            )
            if (overlay.isNotEmpty()) {
                // Creates the rule_set array on the route when the document declares none.
                val declared = route.optJSONArray("rule_set") ?: JSONArray().also { route.put("rule_set", it) }
                // putIfAbsent keeps the first entry for a duplicated tag, which is the one
                // compared against the overlay path.
                val existingMap = linkedMapOf<String, JSONObject>()
                for (i in 0 until declared.length()) {
                    (declared.opt(i) as? JSONObject)?.let { entry ->
                        (entry.opt("tag") as? String)?.let { existingMap.putIfAbsent(it, entry) }
                    }
                }
                // Overlay tags are reserved as well, so a generated name cannot collide with
                // another overlay set added later in this loop.
                val usedTags = HashSet(existingMap.keys)
                overlay.forEach { usedTags += it.first }
                val renamed = HashMap<String, String>()
                for ((sourceTag, path) in overlay) {
                    // Same tag and the author's entry IS this file → keep;
                    // same tag different path, or a fresh tag → adopt.
                    val existing = existingMap[sourceTag]
                    when {
                        // The author already declares this exact local binary file under the same
                        // tag, so nothing is added.
                        existing != null && existing.sameRuleSet(path) -> Unit
                        existing != null -> {
                            // Example: the author's "geoip-ru" points elsewhere, so the overlay
                            // set becomes "shimmer-geoip-ru", or "shimmer-geoip-ru-2" if that name
                            // is taken.
                            val fresh = freeRuleSetTag(sourceTag, usedTags)
                            renamed[sourceTag] = fresh
                            usedTags += fresh
                            declared.put(
                                JSONObject().put("tag", fresh).put("type", "local").put("format", "binary")
                                    .put("path", path)
                            )
                        }
                        else -> {
                            declared.put(
                                JSONObject().put("tag", sourceTag).put("type", "local").put("format", "binary")
                                    .put("path", path)
                            )
                        }
                    }
                }
                if (renamed.isNotEmpty()) {
                    // References are rewritten only inside the app's block, so the author's rules
                    // keep pointing at the author's own set.
                    for (i in ownStart until ownEnd) {
                        merged.optJSONObject(i)?.renameRuleSets(renamed)
                    }
                }
            }

            // outbounds: the role outbounds the insertion set needs, plus
            // the plan's siblings.
            val outbounds = root.optJSONArray("outbounds") ?: JSONArray().also { root.put("outbounds", it) }
            // Role outbounds are added only when the insertion set calls for them, with the type
            // taken from the matching role.
            if (set.roleOutbounds.contains("shimmer-direct")) outbounds.put(
                JSONObject().put("type", InsertionSet.Role.DIRECT.singbox).put("tag", "shimmer-direct")
            )
            if (set.roleOutbounds.contains("shimmer-block")) outbounds.put(
                JSONObject().put("type", InsertionSet.Role.BLOCK.singbox).put("tag", "shimmer-block")
            )
            siblings.forEach { sibling ->
                val outbound = SingboxConfig.buildOutboundFromProfileTagged(sibling.profile, sibling.tag)
                outbounds.put(JSONObject(outbound))
            }
        } else if (shimRule != null) {
            // Not applied: only prepend the share sniff rule.
            if (routeNode == null) { routeNode = JSONObject(); root.put("route", routeNode) }
            if (rules == null) { rules = JSONArray(); routeNode.put("rules", rules) }
            // A new array is built so the sniff rule sits at index 0, ahead of the author's rules.
            val combined = JSONArray().put(shimRule)
            for (i in 0 until rules.length()) combined.put(rules.get(i))
            routeNode.put("rules", combined)
        }

        return Outcome.Prepared(root.toString(), state)
    }

    private fun JSONObject.sameRuleSet(path: String): Boolean {
        // Backslashes are turned into forward slashes only in the author's path; the overlay path
        // is compared exactly as given.
        return optString("type") == "local"
            && optString("format") == "binary"
            && optString("path").replace("\\", "/") == path
    }

    /**
     * Counting starts at 2, so the first collision gives "shimmer-X" and later ones "shimmer-X-2",
     * "shimmer-X-3" and so on until a name is not in existing.
     */
    private fun freeRuleSetTag(sourceTag: String, existing: Set<String>): String {
        var candidate = "shimmer-$sourceTag"
        var n = 2
        while (candidate in existing) { candidate = "shimmer-$sourceTag-$n"; n++ }
        return candidate
    }

    private fun JSONObject.renameRuleSets(rename: Map<String, String>) {
        // rule_set may be a single string or an array; tags not in the map and non-string entries
        // are left unchanged.
        when (val tag = opt("rule_set")) {
            is String -> rename[tag]?.let { put("rule_set", it) }
            is JSONArray -> for (i in 0 until tag.length()) {
                (tag.opt(i) as? String)?.let { old -> rename[old]?.let { tag.put(i, it) } }
            }
        }
    }

    /** A rule binding a tun inbound gains the share listener; nested rules
     *  are handled the same way. */
    private fun addShareBinding(rule: JSONObject, tunInbounds: Set<String>) {
        when (val inbound = rule.opt("inbound")) {
            is String -> if (tunInbounds.contains(inbound)) {
                // A single tun inbound becomes a two-element array, for example "tun-in" turns
                // into ["tun-in", "socks-proxy-in"].
                rule.put("inbound", JSONArray().put(inbound).put(SHARE_TAG))
            }
            is JSONArray -> {
                val list = (0 until inbound.length()).map { inbound.opt(it) }
                // The share tag is appended only if some entry is a tun inbound and the tag is not
                // already present, so repeated calls never duplicate it.
                if (list.any { it is String && tunInbounds.contains(it) }
                    && SHARE_TAG !in list
                ) {
                    inbound.put(SHARE_TAG)
                }
            }
        }
        rule.optJSONArray("rules")?.let { sub ->
            for (i in 0 until sub.length()) sub.optJSONObject(i)?.let {
                addShareBinding(it, tunInbounds)
            }
        }
    }
}
