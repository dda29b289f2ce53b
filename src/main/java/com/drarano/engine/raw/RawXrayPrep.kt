package com.drarano.engine.raw

import com.drarano.db.Engine
import com.drarano.db.profile.ParallelOutbounds
import com.drarano.db.profile.ProfileWithActions
import com.drarano.dto.DnsConfig
import com.drarano.engine.AppRuleBlock
import com.drarano.engine.LiftSnapshot
import com.drarano.engine.XrayConfigBuilder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Xray half of raw-JSON service preparation. [prepare] overlays the DNS override, the test and share
 * inbounds, the app rule block and parallel sibling outbounds onto an imported document. It returns a NEW
 * document rather than mutating the stored copy, so the user's stored JSON stays untouched.
 */
object RawXrayPrep {

    /** Inbound tags of the test port and the LAN share listener. */
    private const val TEST_TAG = "socks-test-in"
    private const val SHARE_TAG = "socks-proxy-in"

    data class Inputs(
        val testPort: Int,
        val testUser: String,
        val testPass: String,
        val share: LiftSnapshot?,
        val shareSuppressed: Boolean,
        val profile: ProfileWithActions?,
        val sitesProxy: Set<String>,
        val sitesDirect: Set<String>,
        val ruBypass: Boolean,
        val lanBypass: Boolean,
        /** Parallel mode plan: its siblings are appended as extra outbounds. */
        val plan: ParallelOutbounds.GenericPlan?,
        /** DNS settings applied over the import's own dns block. null = imported dns untouched. */
        val dnsOverride: DnsConfig?,
    ) {
        // Credentials are left out on purpose.
        override fun toString(): String =
            "RawXrayPrep.Inputs(testPort=$testPort, share=$share, suppressed=$shareSuppressed, profile=${profile != null})"
    }

    sealed interface Outcome {
        /** The finished document. [state] is null when the document was not recognised or could not be
         *  parsed as JSON, in which case only the DNS override was applied. */
        data class Prepared(val document: String, val state: RawPrepState?) : Outcome

        /** An insertion conflicts with the document; nothing is written. */
        data class Refused(val reason: String) : Outcome
    }

    fun prepare(rawDoc: String, inputs: Inputs): Outcome {
        val shape = RawDocumentShape.read(Engine.XRAY, rawDoc)
        // A recognised shape whose text still fails to parse as JSON takes the same DNS-only path
        // as an unrecognised one.
        val root = shape?.let { runCatching { JSONObject(rawDoc) }.getOrNull() }
        if (shape == null || root == null) {
            // Unrecognised or unparseable document: only the DNS override is applied, on the raw text.
            val document = inputs.dnsOverride?.let { XrayConfigBuilder.applyCustomDnsToRawJson(rawDoc, it) } ?: rawDoc
            return Outcome.Prepared(document, null)
        }
        val state = RawPrepState.of(shape)
        val applied = state == RawPrepState.Applied

        val testInbound = XrayConfigBuilder.testSocksInbound(
            inputs.testPort,
            inputs.testUser,
            inputs.testPass,
        )
        val shareInbound = XrayConfigBuilder.shareInbound(inputs.share, inputs.shareSuppressed)

        val siblings = inputs.plan?.siblings.orEmpty()
        val insertions = InsertionSet.of(
            shape, state, testInbound != null, inputs.share, inputs.shareSuppressed, siblings.map { it.tag },
        )
        // Refuse before the first write so a partially rewritten document is never produced.
        InsertionConflict.check(shape, insertions)?.let { return Outcome.Refused(it) }

        // This is the first write to root, so it comes only after the conflict check has passed.
        inputs.dnsOverride?.let { XrayConfigBuilder.applyCustomDnsToRoot(root, it) }

        // When the share's mode has no TUN, the document's own tun inbounds are dropped.
        val drop = inputs.share?.mode?.hasTun == false
        val inbounds = root.optJSONArray("inbounds")
        val rebuilt = JSONArray()
        for (i in 0 until (inbounds?.length() ?: 0)) {
            val inbound = inbounds!!.opt(i)
            // Non-object entries and entries without a string protocol are always copied through.
            // The protocol comparison ignores case.
            if (drop && inbound is JSONObject && inbound.opt("protocol") is String &&
                (inbound.opt("protocol") as String).equals("tun", ignoreCase = true)
            ) {
                continue
            }
            rebuilt.put(inbound)
        }
        testInbound?.let(rebuilt::put)
        shareInbound?.let(rebuilt::put)
        // A document with no inbounds key gains one only when there is something to add. An
        // existing key is rewritten even if every entry was dropped.
        if (inbounds != null || rebuilt.length() > 0) root.put("inbounds", rebuilt)
        val routing = root.optJSONObject("routing")
        val rules = routing?.optJSONArray("rules")

        // Widening does not depend on the applied state. It runs before the app block is built, so
        // it only touches imported rules.
        if (shareInbound != null && rules != null) {
            // Rules bound to a tun inbound are widened so the share listener's traffic matches them too.
            inboundTagLoop@ for (i in 0 until rules.length()) {
                val rule = rules.optJSONObject(i) ?: continue
                when (val tag = rule.opt("inboundTag")) {
                    is String -> {
                        // A single string tag becomes a two-element array, for example "tun-in"
                        // becomes ["tun-in", "socks-proxy-in"].
                        if (tag in shape.tunInbounds) rule.put("inboundTag", JSONArray(listOf(tag, SHARE_TAG)))
                    }
                    is JSONArray -> {
                        val names = (0 until tag.length()).map { tag.opt(it) }
                        // The tag array is extended in place. The membership check keeps the share
                        // tag from being added twice.
                        if (names.any { it is String && it in shape.tunInbounds } &&
                            SHARE_TAG !in names
                        ) {
                            tag.put(SHARE_TAG)
                        }
                    }
                    else -> continue@inboundTagLoop
                }
            }
        }

        // The app rule block and extra outbounds are written only on an applied document.
        if (applied && routing != null && rules != null) {
            // The sibling tags are the plan's tags: a connection target with one of them keeps it.
            val planTags = siblings.mapTo(HashSet()) { it.tag }
            val labels = AppRuleBlock.rawJsonResolver(shape, planTags)
            val block = JSONArray()
            // Test port rule first, so no imported rule can capture the probes.
            testInbound?.let {
                block.put(JSONObject().put("type", "field").put("inboundTag", JSONArray(listOf(TEST_TAG))).put("outboundTag", "proxy"))
            }
            val rows = AppRuleBlock.xray(
                inputs.profile, inputs.sitesProxy, inputs.sitesDirect, inputs.ruBypass, inputs.lanBypass,
            )
            AppRuleBlock.appendXrayJson(block, rows, labels)
            // Imported rules always stay after the app rule block.
            for (i in 0 until rules.length()) block.put(rules.get(i))
            routing.put("rules", block)
            // A document without an outbounds array gets an empty one, so the role and sibling
            // outbounds always have somewhere to go.
            val outbounds = root.optJSONArray("outbounds") ?: JSONArray().also { root.put("outbounds", it) }
            if ("shimmer-direct" in insertions.roleOutbounds) {
                outbounds.put(JSONObject().put("tag", "shimmer-direct").put("protocol", InsertionSet.Role.DIRECT.xray))
            }
            if ("shimmer-block" in insertions.roleOutbounds) {
                outbounds.put(JSONObject().put("tag", "shimmer-block").put("protocol", InsertionSet.Role.BLOCK.xray))
            }
            // Parallel siblings use the builder's outbound shapes; their tags were checked free above.
            for (sibling in siblings) {
                outbounds.put(JSONObject(XrayConfigBuilder.buildOutboundTagged(sibling.profile, sibling.tag)))
            }
        }
        // The output is compact JSON, so the import's original formatting is not preserved.
        return Outcome.Prepared(root.toString(), state)
    }

}
