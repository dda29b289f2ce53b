/*
 * Builds the final mihomo YAML for one launch by passing a text document through a fixed chain of
 * edits: share and TUN preparation, sniffer, WireGuard UDP, an optional IPv6 preference, rules and
 * bypasses, parallel groups, DNS, listeners, log level and external controller. The prep state
 * read from the base YAML decides whether any rule edit runs. The parsed shape lets the planned
 * insertions be checked for conflicts before listeners are written. A refused edit or a conflict
 * is logged and returned as MihomoBuild.Refused, never as a partial document, and a success logs
 * whether rules reached the final text.
 */
package com.drarano.engine

import com.drarano.DiagLog
import com.drarano.MihomoConfig
import com.drarano.db.Engine
import com.drarano.db.profile.ParallelOutbounds
import com.drarano.engine.raw.InsertionConflict
import com.drarano.engine.raw.InsertionSet
import com.drarano.engine.raw.MihomoRawEdits
import com.drarano.engine.raw.RawDocumentShape
import com.drarano.engine.raw.RawPrepState
import java.util.Locale

/**
 * Сборка mihomo-документа из сырого YAML записи: prep-мутации (share/TUN),
 * sniffer, wireguard-udp, ip-version, правила, parallel-группы, листенеры.
 */
internal object MihomoDocumentBuild {

    fun build(
        sources: MihomoBuildSources,
        baseYaml: String,
        listener: MihomoTestListener,
        snapshot: LiftSnapshot,
        shareSuppressed: Boolean,
    ): MihomoBuild {
        // Shape and state describe the untouched base text, so the later insertion check compares
        // against the original form, not against the edited one.
        val shape = RawDocumentShape.read(Engine.MIHOMO, baseYaml)
        // An unparsable document gives a null shape and state. Only NotApplied turns the rules off, so
        // rules are still written into an unparsed document.
        val state = shape?.let { RawPrepState.of(it) }
        val notApplied = state is RawPrepState.NotApplied
        // Правила и обходы вписываются, только если сырой документ их не запретил.
        val rulesApply = !notApplied
        var doc = baseYaml
        // Общий доступ: TUN-привязки расширяются на share-листенер.
        if (ShareListenerRender.of(snapshot, shareSuppressed) != null) {
            // This edit reads baseYaml, which still equals doc here; each later edit reads doc so
            // earlier changes are kept.
            when (val extended = MihomoRawEdits.extendTunBindingsToShare(baseYaml)) {
                is MihomoRawEdits.Edit.Done -> doc = extended.text
                is MihomoRawEdits.Edit.Refused -> {
                    DiagLog.warn("mihomo.prep_refused", "reason" to extended.reason, "edit" to "share_binding")
                    return MihomoBuild.Refused(extended.reason)
                }
            }
        }
        // Режим без TUN: секция tun убирается из документа.
        if (!snapshot.mode.hasTun) {
            when (val stripped = MihomoRawEdits.removeTun(doc)) {
                is MihomoRawEdits.Edit.Done -> doc = stripped.text
                is MihomoRawEdits.Edit.Refused -> {
                    DiagLog.warn("mihomo.prep_refused", "reason" to stripped.reason, "edit" to "remove_tun")
                    return MihomoBuild.Refused(stripped.reason)
                }
            }
        }
        doc = MihomoConfig.applySniffer(doc)
        doc = MihomoConfig.ensureWireguardUdp(doc)
        val preferIpv6Endpoint = sources.preferIpv6Endpoint
        // The route is only measured when the setting is on; null is logged as not_measured. With
        // the setting on and no IPv6 route (false), no hint is written.
        val netHasIpv6 = if (preferIpv6Endpoint) sources.networkHasIpv6Route else null
        val ipv6Prefer = preferIpv6Endpoint && netHasIpv6 == true
        if (ipv6Prefer) doc = MihomoConfig.applyIpVersionIpv6Prefer(doc)
        DiagLog.info(
            "mihomo.ip_version_hint",
            "setting" to preferIpv6Endpoint,
            "net_v6" to (netHasIpv6?.toString() ?: "not_measured"),
            "hint" to if (ipv6Prefer) "ipv6-prefer" else "none",
        )
        val actions = sources.activeProfile()
        // Profile rules are written in two passes around the bypass edits: CATCH_ALL first,
        // SPECIFIC last. Without a profile, the last step writes the site lists instead.
        if (rulesApply && actions != null) {
            doc = MihomoConfig.applyProfileRules(doc, actions, ProfileRuleEmitter.RuleEmitMode.CATCH_ALL)
        }
        if (rulesApply) doc = MihomoConfig.applyRuBypass(doc, sources.ruBypass)
        // The flag is computed from the document as it stands after the RU bypass edit: true when
        // hasIpv6 finds no IPv6 in it.
        if (rulesApply) doc = MihomoConfig.applyIpv6Block(doc, !MihomoConfig.hasIpv6(doc))
        if (rulesApply) doc = MihomoConfig.applyLanBypass(doc, sources.lanBypass)
        if (rulesApply) {
            doc = if (actions != null) {
                MihomoConfig.applyProfileRules(doc, actions, ProfileRuleEmitter.RuleEmitMode.SPECIFIC)
            } else {
                MihomoConfig.applySiteRules(doc, sources.bypassSitesProxy, sources.bypassSitesDirect)
            }
        }
        // The plan is built even when the rules are off, because its sibling proxy names feed the
        // insertion check and the returned document.
        val plan = if (actions != null) sources.parallelPlan(actions) else ParallelOutbounds.Plan(emptyList())
        // doc stops changing here: later edits build on withParallel, so the returned document's
        // second text has no parallel groups, DNS or listeners.
        val withParallel = if (rulesApply && actions != null) MihomoConfig.applyParallelOutbounds(doc, plan) else doc
        // Вставки, конфликтующие с формой исходного документа, — отказ от сборки.
        if (shape != null) {
            val insertions = InsertionSet.of(
                shape,
                state!!,
                MihomoConfig.testListenerApplies(listener.port, listener.user, listener.pass),
                snapshot,
                shareSuppressed,
                plan.siblingProxies.map { it.name },
            )
            val conflict = InsertionConflict.check(shape, insertions)
            if (conflict != null) {
                DiagLog.warn("mihomo.prep_refused", "reason" to conflict)
                return MihomoBuild.Refused(conflict)
            }
        }
        val customDns = sources.customDns
        val withDns = if (customDns != null) MihomoConfig.applyCustomDns(withParallel, customDns) else withParallel
        // Listener edits signal refusal by throwing InsertRefused rather than returning an Edit
        // result, hence the try block.
        val withListeners = try {
            val withProxy = MihomoConfig.applyProxy(withDns, ShareListenerRender.of(snapshot, shareSuppressed))
            MihomoConfig.applyTestListener(withProxy, listener.port, listener.user, listener.pass, rulesApply)
        } catch (refused: MihomoRawEdits.InsertRefused) {
            DiagLog.warn("mihomo.prep_refused", "reason" to refused.reason, "edit" to "listeners")
            return MihomoBuild.Refused(refused.reason)
        }
        val withLogLevel = MihomoConfig.applyLogLevel(withListeners, sources.mihomoLogLevel)
        val finalYaml = MihomoConfig.applyExternalController(withLogLevel, MihomoConfig.externalControllerOverride)
        val testListenerApplies = MihomoConfig.testListenerApplies(listener.port, listener.user, listener.pass)
        // Дошли ли правила до итогового документа.
        val rulesLanded = if (!rulesApply) {
            false
        } else if (testListenerApplies) {
            MihomoConfig.testListenerRuleLanded(finalYaml)
        } else {
            MihomoConfig.hasRulesBlock(finalYaml)
        }
        val notAppliedReasons = (state as? RawPrepState.NotApplied)?.reasons
        val fields = arrayOf<Pair<String, Any?>>(
            "landed" to rulesLanded,
            "observed_by" to when {
                !rulesApply -> "prep_state"
                testListenerApplies -> "test_listener_rule"
                else -> "rules_header"
            },
            "prep_state" to when (state) {
                null -> "unparsed"
                RawPrepState.Applied -> "applied"
                is RawPrepState.NotApplied -> "not_applied"
                is RawPrepState.KernelJudges -> "kernel_judges"
            },
            "has_rules_block" to MihomoConfig.hasRulesBlock(baseYaml),
            "ru_bypass" to sources.ruBypass,
            "lan_bypass" to sources.lanBypass,
            "profile" to (actions != null),
        )
        // Three outcomes: skipped rules log their NotApplied reasons, landed rules log at info,
        // and rules expected but missing log at warn with the consequence.
        if (!rulesApply) {
            DiagLog.info(
                "mihomo.rules_injection",
                *fields,
                "skipped" to "p7",
                "p7_reasons" to (notAppliedReasons ?: emptySet()).joinToString(",") { it.name.lowercase(Locale.ROOT) },
            )
        } else if (rulesLanded) {
            DiagLog.info("mihomo.rules_injection", *fields)
        } else {
            DiagLog.warn(
                "mihomo.rules_injection",
                *fields,
                "consequence" to "no rules in document: mihomo routes everything DIRECT, traffic bypasses the tunnel",
                "inert" to "test-listener rule, site rules, profile rules, RU-bypass, LAN-bypass",
            )
        }
        return MihomoBuild.Built(MihomoDocument(finalYaml, doc, plan, actions, rulesLanded, state))
    }
}
