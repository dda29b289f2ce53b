/*
 * Reads a raw proxy-core configuration, either Mihomo YAML or a JSON dialect, into a flat summary
 * of what it declares, without changing the document. read dispatches on the engine, and
 * readMihomo or readJson collect outbound tags and their types, listener names and ports, TUN
 * inbounds, and the indices of rules bound to those TUN inbounds. Both readers first compute the
 * TUN names, then scan the rules against them. Only the Mihomo path derives the routing mode,
 * top-level tun and sniffer flags; JSON documents get fixed values for those.
 */
package com.drarano.engine.raw

import com.drarano.db.Engine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dialect-neutral snapshot; endpointTags is filled only for sing-box, while hasTopLevelTun and
 * hasOwnSniffer can be true only for Mihomo.
 */
data class RawDocumentShape(
    val engine: Engine,
    val hasRuleBlock: Boolean,
    val tunnelNameFound: Boolean,
    val routingMode: RoutingMode,
    val modeValue: String?,
    val declaredListenerNames: Set<String>,
    val declaredListenerPorts: Set<Int>,
    val tunInbounds: Set<String>,
    val hasTopLevelTun: Boolean,
    val tunBoundRuleIndices: List<Int>,
    val endpointTags: Set<String>,
    val outboundTags: Set<String>,
    val outboundProtocols: Map<String, String>,
    val hasOwnSniffer: Boolean,
) {
    /**
     * Mihomo mode mapping: an absent key or "rule" gives RULE_TABLE, "direct" or "global" gives
     * BYPASSES_TABLE, and any other value, including a non-text node, gives KERNEL_REJECTS.
     */
    enum class RoutingMode { RULE_TABLE, BYPASSES_TABLE, KERNEL_REJECTS }

    companion object {
        /**
         * The tunnel tag is matched exactly, so the case differs per dialect.
         */
        const val TUNNEL_NAME_MIHOMO = "PROXY"
        const val TUNNEL_NAME_JSON = "proxy"

        fun read(engine: Engine, doc: String): RawDocumentShape? {
            // The require sits outside runCatching, so AUTO throws IllegalArgumentException
            // instead of being turned into null.
            require(engine != Engine.AUTO) { "у сырого документа диалект конкретного ядра, а не AUTO" }
            // ошибка разбора документа даёт null
            return runCatching {
                if (engine == Engine.MIHOMO) readMihomo(doc)
                else readJson(engine, doc)
            }.getOrNull()
        }

        private fun readMihomo(doc: String): RawDocumentShape? {
            // The root must be a mapping; a scalar or a sequence yields null.
            val root = YamlShape.read(doc) as? YamlShape.Coll ?: return null
            if (!root.isMap) return null
            // Accepts only a sequence node and keeps its mapping items; any other shape gives an
            // empty list.
            fun maps(v: YamlShape.Ref?): List<YamlShape.Coll> =
                (v as? YamlShape.Coll)
                    ?.takeIf { !it.isMap }
                    ?.items
                    ?.mapNotNull { it as? YamlShape.Coll }
                    ?.filter { it.isMap }
                    .orEmpty()

            val proxies = maps(root["proxies"])
            val groups = maps(root["proxy-groups"])
            // Proxies precede groups, so with putIfAbsent the first occurrence of a name wins; a
            // missing type is stored as "".
            val types = buildMap {
                (proxies + groups).forEach { node ->
                    val name = node["name"]?.text() ?: return@forEach
                    putIfAbsent(name, node["type"]?.text().orEmpty())
                }
            }
            val outboundTags = (proxies + groups).mapNotNullTo(mutableSetOf()) { it["name"]?.text() }

            val modeNode = root["mode"]
            val modeValue = modeNode?.text()
            // Examples: "mode: Global" gives BYPASSES_TABLE, "mode: script" gives KERNEL_REJECTS,
            // and a mode node without text gives KERNEL_REJECTS.
            val routingMode = when {
                modeNode == null -> RoutingMode.RULE_TABLE
                modeValue == null -> RoutingMode.KERNEL_REJECTS
                modeValue.equals("rule", ignoreCase = true) -> RoutingMode.RULE_TABLE
                modeValue.equals("direct", ignoreCase = true) ||
                    modeValue.equals("global", ignoreCase = true) -> RoutingMode.BYPASSES_TABLE
                else -> RoutingMode.KERNEL_REJECTS
            }

            val listeners = maps(root["listeners"])
            val listenerNames = listeners.mapNotNullTo(mutableSetOf()) { it["name"]?.text() }
            // Ports from listeners, the top-level port keys and the DNS listen address go into one
            // set; values that are not numbers are dropped silently.
            val listenerPorts = buildSet {
                listeners.forEach { l -> l["port"]?.text()?.trim()?.toIntOrNull()?.let(::add) }
                listOf("port", "redir-port", "tproxy-port").forEach { key ->
                    root[key]?.text()?.trim()?.toIntOrNull()?.let(::add)
                }
                val dns = root["dns"] as? YamlShape.Coll
                dns?.get("listen")?.text()?.substringAfterLast(':')?.trim()?.toIntOrNull()
                    ?.let(::add)
            }
            // The nullable equals makes a listener without a type fail to match instead of
            // throwing.
            val tunListeners = listeners.filter { it["type"]?.text().equals("tun", ignoreCase = true) }
            val tunNames = tunListeners.mapNotNullTo(mutableSetOf()) { it["name"]?.text() }

            // A mapping under rules counts as no rule block at all.
            val rulesNode = (root["rules"] as? YamlShape.Coll)?.takeUnless { it.isMap }
            val rules = rulesNode?.items
            val hasRuleBlock = rulesNode != null
            // Non-text rules are skipped but still counted, so the indices match positions in the
            // document's rules sequence.
            val tunBound = buildList {
                rules.orEmpty().forEachIndexed { i, r ->
                    val rule = r.text() ?: return@forEachIndexed
                    if (mihomoRuleBindsTun(rule, tunNames)) add(i)
                }
            }

            return RawDocumentShape(
                engine = Engine.MIHOMO,
                hasRuleBlock = hasRuleBlock,
                tunnelNameFound = TUNNEL_NAME_MIHOMO in outboundTags,
                routingMode = routingMode,
                modeValue = modeValue,
                declaredListenerNames = listenerNames,
                declaredListenerPorts = listenerPorts,
                tunInbounds = tunNames,
                hasTopLevelTun = root["tun"] != null,
                tunBoundRuleIndices = tunBound,
                endpointTags = emptySet(),
                outboundTags = outboundTags,
                outboundProtocols = types,
                hasOwnSniffer = root["sniffer"] != null,
            )
        }

        // привязано ли правило к TUN-слушателю (разбор в MihomoRuleText)
        internal fun mihomoRuleBindsTun(rule: String, tunNames: Set<String>): Boolean =
            MihomoRuleText.bindsTun(rule, tunNames)

        private fun readJson(engine: Engine, doc: String): RawDocumentShape {
            // Malformed JSON throws here, and read turns that into null.
            val root = JSONObject(doc)
            val isSingbox = engine == Engine.SINGBOX
            val typeKey = if (isSingbox) "type" else "protocol"
            // Non-object elements are dropped, and a missing array gives an empty list.
            fun objects(a: JSONArray?): List<JSONObject> = buildList {
                for (i in 0 until (a?.length() ?: 0)) {
                    val o = a!!.optJSONObject(i) ?: continue
                    add(o)
                }
            }
            // Only real JSON strings count; a numeric tag or type reads as null.
            fun JSONObject.str(key: String): String? = opt(key) as? String

            val outbounds = objects(root.optJSONArray("outbounds"))
            val protocols = buildMap {
                outbounds.forEach { o ->
                    val tag = o.str("tag") ?: return@forEach
                    putIfAbsent(tag, o.str(typeKey).orEmpty())
                }
            }
            val outboundTags = outbounds.mapNotNullTo(mutableSetOf()) { it.str("tag") }
            val endpointTags = if (isSingbox)
                objects(root.optJSONArray("endpoints")).mapNotNullTo(mutableSetOf()) { it.str("tag") }
            else emptySet()

            val inbounds = objects(root.optJSONArray("inbounds"))
            val listenerNames = inbounds.mapNotNullTo(mutableSetOf()) { it.str("tag") }
            // sing-box uses a numeric listen_port; the other dialect's port may be a number or a
            // range string.
            val listenerPorts = buildSet {
                inbounds.forEach { inbound ->
                    if (isSingbox) (inbound.opt("listen_port") as? Number)?.let { add(it.toInt()) }
                    else addAll(xrayPorts(inbound.opt("port")))
                }
            }
            val tunInbounds = inbounds.filter {
                it.str(typeKey).equals("tun", ignoreCase = true)
            }
            val tunNames = tunInbounds.mapNotNullTo(mutableSetOf()) { it.str("tag") }

            val routeSection = if (isSingbox) "route" else "routing"
            val rulesArray = root.optJSONObject(routeSection)?.optJSONArray("rules")
            val inboundKey = if (isSingbox) "inbound" else "inboundTag"
            // The indices count only object entries, because objects() removes non-objects before
            // indexing.
            val tunBound = objects(rulesArray).mapIndexedNotNull { i, rule ->
                i.takeIf { rule.jsonRuleBindsTun(inboundKey, tunNames, nested = isSingbox) }
            }

            // In sing-box the tunnel tag may also be declared as an endpoint.
            val proxyDeclared = outboundTags.contains("proxy") ||
                (isSingbox && endpointTags.contains("proxy"))
            return RawDocumentShape(
                engine = engine,
                hasRuleBlock = rulesArray != null,
                tunnelNameFound = proxyDeclared,
                routingMode = RoutingMode.RULE_TABLE,
                modeValue = null,
                declaredListenerNames = listenerNames,
                declaredListenerPorts = listenerPorts,
                tunInbounds = tunNames,
                hasTopLevelTun = false,
                tunBoundRuleIndices = tunBound,
                endpointTags = endpointTags,
                outboundTags = outboundTags,
                outboundProtocols = protocols,
                hasOwnSniffer = false,
            )
        }

        // правило привязано к TUN, если поле входящих содержит тег TUN-входа;
        // при nested проверяются и вложенные правила
        private fun JSONObject.jsonRuleBindsTun(
            key: String,
            tunTags: Set<String>,
            nested: Boolean,
        ): Boolean {
            // With no TUN inbounds, no rule can bind, so the key lookup is skipped.
            if (tunTags.isEmpty()) return false
            // The inbound field may be a single tag or an array; non-string array elements are
            // ignored.
            when (val v = opt(key)) {
                is String -> if (v in tunTags) return true
                is JSONArray -> for (i in 0 until v.length()) {
                    val e = v.opt(i)
                    if (e is String && e in tunTags) return true
                }
            }
            // Recursion into the rule's own rules array reaches nested rules at any depth.
            if (nested) {
                val inner = optJSONArray("rules") ?: return false
                for (j in 0 until inner.length()) {
                    inner.optJSONObject(j)?.let {
                        if (it.jsonRuleBindsTun(key, tunTags, true)) return true
                    }
                }
            }
            return false
        }

        /**
         * Example: "1000-1002, 443" gives {1000, 1001, 1002, 443}; values other than numbers or
         * strings give an empty set.
         */
        private fun xrayPorts(v: Any?): Set<Int> = when (v) {
            is Number -> setOf(v.toInt())
            is String -> buildSet {
                v.split(',').forEach { raw ->
                    val item = raw.trim()
                    val dash = item.indexOf('-')
                    // A dash at position 0 does not mark a range, so that item is handled by the
                    // single-number branch.
                    if (dash > 0) {
                        val lo = item.substring(0, dash).trim().toIntOrNull()
                        val hi = item.substring(dash + 1).trim().toIntOrNull()
                        // A reversed range such as "20-10", or a bound outside 1..65535, adds
                        // nothing.
                        if (lo != null && hi != null &&
                            lo in 1..65535 && hi in lo..65535) addAll(lo..hi)
                    } else {
                        item.toIntOrNull()?.let(::add)
                    }
                }
            }
            else -> emptySet()
        }
    }
}
