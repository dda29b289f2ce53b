package com.drarano

import com.drarano.db.profile.ParallelOutbounds
import com.drarano.db.profile.ProfileWithActions
import com.drarano.dto.DnsConfig
import com.drarano.dto.DnsProtocol
import com.drarano.engine.ProfileRuleEmitter
import com.drarano.engine.ShareCredentials
import com.drarano.engine.ShareListenerRender
import com.drarano.engine.raw.MihomoRawEdits
import com.drarano.engine.raw.MihomoRawEdits.Insert
import com.drarano.engine.raw.MihomoRawEdits.InsertRefused
import com.drarano.engine.raw.MihomoRawEdits.Item

/**
 * mihomo YAML config generator. Given a parsed proxy URI body, produces a
 * complete mihomo config that routes Russian-targeted traffic directly and
 * everything else through the proxy, plus in-place edits of such configs.
 */
object MihomoConfig {
    // Loopback DNS listen port of the generated config.
    const val DNS_PORT = 5354

    const val SOCKS_PORT = 7892

    const val IP_VERSION_IPV6_PREFER = "ipv6-prefer"

    const val TEST_LISTENER_RULE = "  - IN-NAME,shimmer-test,PROXY"

    @Volatile
    internal var externalControllerOverride: String? = null

    private val WG_PORT_RE = Regex("^\\s{4}port:\\s*(\\d+)", RegexOption.MULTILINE)
    private val IPV6_TRUE_RE = Regex("^ipv6:\\s*true", RegexOption.MULTILINE)
    private val SERVER_LINE_RE = Regex("^(\\s{4}server:\\s*\\S+)$", RegexOption.MULTILINE)
    private val LOG_LEVEL_RE = Regex("^log-level:.*$", RegexOption.MULTILINE)
    private val SOCKS_PORT_LINE_RE = Regex("^socks-port:.*\\n", RegexOption.MULTILINE)
    private val MIXED_PORT_LINE_RE = Regex("^mixed-port:.*\\n", RegexOption.MULTILINE)
    private val BIND_ADDRESS_LINE_RE = Regex("^bind-address:.*\\n", RegexOption.MULTILINE)
    private val EXTERNAL_CONTROLLER_LINE_RE = Regex("^external-controller:.*\\n", RegexOption.MULTILINE)
    private val AUTH_BLOCK_RE = Regex("(?m)^authentication:\\n(\\s+-\\s+[\"']?[^\"'\\n]+[\"']?\\n)+")
    private val SHIMMER_TEST_LISTENER_RE = Regex("(?m)^  - name: shimmer-test\\n(?:    [^\\n]*\\n)+")
    private val SHIMMER_TEST_INNAME_RE = Regex("(?m)^  - IN-NAME,shimmer-test,[^\\n]*\\n")
    private val LISTENERS_HEADER_RE = Regex("^listeners:\\s*$", RegexOption.MULTILINE)
    private val LISTENERS_HEADER_REPL_RE = Regex("^(listeners:\\s*\\n)", RegexOption.MULTILINE)
    private val RULES_HEADER_RE = Regex("^(rules:\\s*\\n)", RegexOption.MULTILINE)
    private val PROXIES_HEADER_RE = Regex("^(proxies:\\s*\\n)", RegexOption.MULTILINE)
    private val PROXY_GROUPS_RE = Regex("^(proxy-groups:\\s*\\n)", RegexOption.MULTILINE)
    private val WG_TYPE_RE = Regex("^(\\s{4}type:\\s*(?:wireguard|amneziawg))$", RegexOption.MULTILINE)
    private val IFACE_NAME_RE = Regex("^interface-name:", RegexOption.MULTILINE)
    private val SNIFFER_HEADER_RE = Regex("^sniffer:", RegexOption.MULTILINE)
    private val DNS_NAMESERVER_BLOCK_RE = Regex("(?m)^(  nameserver:\\s*\\n)(?:    - \"[^\"]+\"\\n)+")
    private val SERVER_HOST_RE = Regex("(?m)^\\s*server:\\s*\"?([^\"\\s#]+)\"?")

    val IP_VERSION_VALUES: Set<String> = setOf("dual", "ipv4", "ipv6", "ipv4-prefer", "ipv6-prefer")

    private val RU_RULES = listOf(
        "  - GEOIP,RU,DIRECT",
        "  - GEOSITE,category-ru,DIRECT",
        "  - DOMAIN-SUFFIX,.ru,DIRECT",
        "  - DOMAIN-SUFFIX,.su,DIRECT",
        "  - DOMAIN-SUFFIX,.xn--p1ai,DIRECT",
    )

    private val LAN_RULES = listOf(
        "  - IP-CIDR,192.168.0.0/16,DIRECT,no-resolve",
        "  - IP-CIDR,10.0.0.0/8,DIRECT,no-resolve",
        "  - IP-CIDR,172.16.0.0/12,DIRECT,no-resolve",
        "  - IP-CIDR,169.254.0.0/16,DIRECT,no-resolve",
        "  - IP-CIDR,127.0.0.0/8,DIRECT,no-resolve",
        "  - IP-CIDR6,fc00::/7,DIRECT,no-resolve",
        "  - IP-CIDR6,fe80::/10,DIRECT,no-resolve",
    )

    /** Whether [yaml] has a top-level `rules:` sequence; falls back to a header match when unparsable. */
    fun hasRulesBlock(yaml: String): Boolean =
        MihomoRawEdits.hasTopLevelSequence(yaml, "rules") ?: RULES_HEADER_RE.containsMatchIn(yaml)

    /**
     * The parsed rules hold scalars without the "  - " prefix, so the prefix is removed before
     * comparing. Unparsable yaml falls back to a substring test.
     */
    fun testListenerRuleLanded(yaml: String): Boolean =
        MihomoRawEdits.topLevelScalars(yaml, "rules")?.contains(TEST_LISTENER_RULE.removePrefix("  - "))
            ?: (TEST_LISTENER_RULE in yaml)

    /** Prepends the `  - `-prefixed rule lines of [block] to the top-level `rules:` sequence. */
    internal fun prependRules(yaml: String, block: String): String {
        // Blank lines are skipped, and the "  - " prefix is removed so each rule becomes a plain
        // scalar item.
        val rules = block.lineSequence()
            .filter { it.isNotBlank() }
            .map { Item.Plain(it.removePrefix("  - ")) }
            .toList()
        return when (val insert = MihomoRawEdits.prepend(yaml, "rules", rules)) {
            is Insert.Done -> insert.text
            // Without a column-0 rules header this replace matches nothing and the rules are
            // dropped. NoKey and NotASequence fall to the else branch with the same result.
            Insert.Unparsable -> RULES_HEADER_RE.replace(yaml, "$1" + Regex.escapeReplacement(block))
            is Insert.Refused -> throw InsertRefused(insert.reason)
            else -> yaml
        }
    }

    private fun prependListener(yaml: String, entry: Item.Map): String {
        val block = MihomoRawEdits.renderBlockItem(entry)
        return when (val insert = MihomoRawEdits.prepend(yaml, "listeners", listOf(entry), true)) {
            is Insert.Done -> insert.text
            // A missing listeners key is created at the top of the file.
            Insert.NoKey -> "listeners:\n$block\n$yaml"
            // A non-sequence listeners value leaves the yaml untouched, and the listener is
            // dropped.
            Insert.NotASequence -> yaml
            Insert.Unparsable -> if (LISTENERS_HEADER_RE.containsMatchIn(yaml)) {
                LISTENERS_HEADER_REPL_RE.replaceFirst(yaml, "$1" + Regex.escapeReplacement(block))
            } else {
                "listeners:\n$block\n$yaml"
            }
            is Insert.Refused -> throw InsertRefused(insert.reason)
        }
    }

    /**
     * Takes the first four-space "port:" line anywhere in the file.
     */
    fun extractWgPort(yaml: String): Int? =
        WG_PORT_RE.find(yaml)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Takes the first server line at any indent, without quotes or a trailing comment.
     */
    fun extractServerHost(yaml: String): String? =
        SERVER_HOST_RE.find(yaml)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }

    fun hasIpv6(yaml: String): Boolean = IPV6_TRUE_RE.containsMatchIn(yaml)

    /**
     * Applies to every four-space server line, that is, every proxy block.
     */
    fun applyIpVersionIpv6Prefer(yaml: String): String =
        SERVER_LINE_RE.replace(yaml, "$1\n    ip-version: $IP_VERSION_IPV6_PREFER")

    fun applyLogLevel(yaml: String, level: String): String =
        LOG_LEVEL_RE.replace(yaml, "log-level: $level")

    /**
     * Replaces any top-level `external-controller` line with one pointing at [endpoint]. A null or
     * blank [endpoint] leaves [yaml] unchanged.
     */
    fun applyExternalController(yaml: String, endpoint: String?): String = if (endpoint.isNullOrBlank()) yaml else
        "external-controller: \"$endpoint\"\n" + EXTERNAL_CONTROLLER_LINE_RE.replace(yaml, "")

    fun applyProxy(yaml: String, listener: ShareListenerRender.Listener?): String {
        // Strip the legacy top-level socks-port and, when sharing is on, emit a listeners-based
        // mixed listener instead.
        var out = SOCKS_PORT_LINE_RE.replace(yaml, "")
        // A null listener only removes socks-port and adds nothing.
        listener ?: return out
        // Without credentials the listener gets an empty users sequence.
        val users = listener.credentials?.let {
            Item.Seq(listOf(Item.Map(listOf(
                "username" to tok(ShareCredentials.yamlDoubleQuoted(it.user)),
                "password" to tok(ShareCredentials.yamlDoubleQuoted(it.pass)),
            ))))
        } ?: Item.Seq(emptyList())
        out = prependListener(out, Item.Map(listOf(
            "name" to tok("shimmer-external"),
            "type" to tok("mixed"),
            "port" to tok(listener.port.toString()),
            "listen" to tok(ShareCredentials.yamlDoubleQuoted(listener.bindAddress)),
            "users" to users,
        )))
        return out
    }

    private fun tok(text: String): Item.Token = Item.Token(text)

    /** The test listener needs a port and both credentials. */
    fun testListenerApplies(testPort: Int, user: String, pass: String): Boolean =
        testPort > 0 && user.isNotEmpty() && pass.isNotEmpty()

    /** Prepends a `shimmer-test` mixed listener (username+password) on 127.0.0.1 and, when [withRule],
     *  an `IN-NAME,shimmer-test,PROXY` rule. */
    fun applyTestListener(yaml: String, testPort: Int, user: String, pass: String, withRule: Boolean = true): String {
        // When the test listener does not apply, the legacy lines are left in place too.
        if (!testListenerApplies(testPort, user, pass)) return yaml
        // Strip legacy share listeners before adding ours.
        var out = MIXED_PORT_LINE_RE.replace(yaml, "")
        out = BIND_ADDRESS_LINE_RE.replace(out, "")
        out = AUTH_BLOCK_RE.replace(out, "")
        out = SHIMMER_TEST_LISTENER_RE.replace(out, "") // idempotent (reapply strips-then-adds)
        // Removing the earlier listener and IN-NAME rule keeps exactly one copy after repeated
        // calls.
        out = SHIMMER_TEST_INNAME_RE.replace(out, "")
        out = prependListener(out, Item.Map(listOf(
            "name" to tok("shimmer-test"),
            "type" to tok("mixed"),
            "port" to tok(testPort.toString()),
            "listen" to tok("127.0.0.1"),
            "users" to Item.Seq(listOf(Item.Map(listOf(
                "username" to tok("\"$user\""),
                "password" to tok("\"$pass\""),
            )))),
        )))
        // Prepended so it matches before any later rule catches traffic from the test listener.
        if (withRule) out = prependRules(out, "$TEST_LISTENER_RULE\n")
        return out
    }

    /**
     * Added at the top only when no column-0 sniffer key exists, so existing sniffer settings win.
     */
    fun applySniffer(yaml: String): String = if (SNIFFER_HEADER_RE.containsMatchIn(yaml)) yaml else
        "sniffer:\n" +
        "  enable: true\n" +
        "  override-destination: false\n" +
        "  sniff:\n" +
        "    HTTP:\n" +
        "      ports: [80, 8080-8880]\n" +
        "    TLS:\n" +
        "      ports: [443, 8443]\n" +
        "    QUIC:\n" +
        "      ports: [443, 8443]\n\n" + yaml

    /** User-added site rules prepended as mihomo rules: proxy set -> PROXY, direct set -> DIRECT.
     *  Entries that fail to decode are skipped. */
    fun applySiteRules(yaml: String, proxyEncoded: Set<String>, directEncoded: Set<String>): String {
        if (proxyEncoded.isEmpty() && directEncoded.isEmpty()) return yaml
        val emitted = ArrayList<String>(proxyEncoded.size + directEncoded.size)
        // Proxy rules are emitted before direct ones, so a site present in both sets is proxied.
        for (s in proxyEncoded) SiteRule.decode(s)?.let { emitted += mihomoRule(it, "PROXY") }
        for (s in directEncoded) SiteRule.decode(s)?.let { emitted += mihomoRule(it, "DIRECT") }
        if (emitted.isEmpty()) return yaml
        return prependRules(yaml, emitted.joinToString("\n") + "\n")
    }

    /** Prepends the profile's rules as produced by [ProfileRuleEmitter.mihomoRules] for [mode]. */
    fun applyProfileRules(yaml: String, profile: ProfileWithActions, mode: ProfileRuleEmitter.RuleEmitMode = ProfileRuleEmitter.RuleEmitMode.ALL): String {
        val rules = ProfileRuleEmitter.mihomoRules(profile, mode)
        if (rules.isEmpty()) return yaml
        return prependRules(yaml, rules.joinToString("\n") { "  - $it" } + "\n")
    }

    /** Splices the sibling proxies of [plan] into the top-level `proxies:` sequence. */
    fun applyParallelOutbounds(yaml: String, plan: ParallelOutbounds.Plan): String {
        if (!plan.hasAnything) return yaml
        // Text form of each sibling: the first line goes after "  - " and later non-blank lines
        // are indented four spaces, so "name: a\ntype: ss" becomes "  - name: a\n    type: ss".
        val proxies = plan.siblingProxies.joinToString("\n") { sp ->
            val l = sp.yamlBlock.lines()
            if (l.isEmpty()) "" else {
                val head = "  - ${l[0]}"
                if (l.size == 1) head else head + "\n" + l.drop(1).joinToString("\n") { if (it.isBlank()) it else "    $it" }
            }
        } + "\n"
        // Siblings spliced structurally via the item helpers. A sibling block that does not parse to a
        // sequence item degrades to a text append rather than a structural splice.
        val items = plan.siblingProxies.map { sp -> MihomoRawEdits.itemOf(sp.yamlBlock) }
        // A single unparsable sibling sends the whole set down the text path. Structural and text
        // insertion are never mixed.
        val spliced = if (items.any { it == null }) Insert.Unparsable
        else MihomoRawEdits.prepend(yaml, "proxies", items.filterNotNull(), true)
        return when (spliced) {
            is Insert.Done -> spliced.text
            // Text fallback when the top-level `proxies:` key is absent or cannot be edited in place.
            Insert.NoKey, Insert.Unparsable -> if (PROXIES_HEADER_RE.containsMatchIn(yaml)) {
                // The header regex is anchored at column 0, so the indented "proxies:" lists
                // inside proxy-groups are not matched.
                PROXIES_HEADER_RE.replace(yaml, "$1" + Regex.escapeReplacement(proxies))
            } else {
                // With no top-level header, a new proxies section is appended at the end of the
                // file.
                yaml.trimEnd() + "\nproxies:\n" + proxies
            }
            // A non-sequence proxies value leaves the yaml untouched, and the siblings are
            // dropped.
            Insert.NotASequence -> yaml
            is Insert.Refused -> throw InsertRefused(spliced.reason)
        }
    }

    private fun mihomoRule(rule: SiteRule, action: String): String = when (rule) {
        is SiteRule.Suffix -> "  - DOMAIN-SUFFIX,${rule.value},$action"
        is SiteRule.Full -> "  - DOMAIN,${rule.value},$action"
        is SiteRule.Keyword -> "  - DOMAIN-KEYWORD,${rule.value},$action"
        is SiteRule.Regex -> "  - DOMAIN-REGEX,${rule.value},$action"
        is SiteRule.Cidr -> {
            // Bare addresses become single-host prefixes.
            val cidr = when {
                '/' in rule.value -> rule.value
                ':' in rule.value -> rule.value + "/128"
                else -> rule.value + "/32"
            }
            "  - ${if (':' in cidr) "IP-CIDR6" else "IP-CIDR"},$cidr,$action,no-resolve"
        }
    }

    /**
     * Overwrites the config's DNS `nameserver:` block with the user's choice. Returns [yaml]
     * unchanged when the block is absent.
     */
    fun applyCustomDns(yaml: String, dns: DnsConfig): String {
        // The regex requires exactly two spaces before "nameserver", so default-nameserver and
        // proxy-server-nameserver are not touched. Only double-quoted four-space entries match.
        if (!DNS_NAMESERVER_BLOCK_RE.containsMatchIn(yaml)) return yaml
        val ns = renderMihomoNameserver(dns)
        // Every entry of the block is replaced by the single chosen server.
        return DNS_NAMESERVER_BLOCK_RE.replace(yaml) { m -> "${m.groupValues[1]}    - \"$ns\"\n" }
    }

    private fun renderMihomoNameserver(dns: DnsConfig): String {
        val host = dns.host
        val port = dns.port
        return when (dns.protocol) {
            DnsProtocol.PLAIN -> if (port == null || port == DnsProtocol.PLAIN.defaultPort) host else "$host:$port"
            DnsProtocol.DOT -> if (port == null || port == DnsProtocol.DOT.defaultPort) "tls://$host" else "tls://$host:$port"
            DnsProtocol.DOH -> {
                val portPart = if (port == null || port == DnsProtocol.DOH.defaultPort) "" else ":$port"
                "https://$host$portPart/dns-query"
            }
        }
    }

    /** When enabled, prepends the force-proxy domains (PROXY), force-direct domains and Russian
     *  categories (DIRECT), replacing earlier copies; when disabled, removes all of them. */
    fun applyRuBypass(yaml: String, enabled: Boolean): String {
        val force = RussianWhitelist.FORCE_PROXY_DOMAINS.map { "  - DOMAIN-SUFFIX,$it,PROXY" }
        val direct = RussianWhitelist.FORCE_DIRECT_DOMAINS.map { "  - DOMAIN-SUFFIX,$it,DIRECT" }
        var out = yaml
        if (enabled) {
            // Checks use substring containment, and the rules are rebuilt only when some line is
            // missing, so a config that already has every line is returned unchanged.
            val needDirect = (direct + RU_RULES).any { it !in yaml }
            if (force.any { it !in yaml } || needDirect) {
                for (r in force) out = out.replace(r + "\n", "")
                for (r in direct) out = out.replace(r + "\n", "")
                for (r in RU_RULES) out = out.replace(r + "\n", "")
                // Force-proxy lines go first so they match before the DIRECT suffix rules that
                // would otherwise catch them. Earlier copies were stripped above, so there is one
                // copy of each.
                out = prependRules(out, (force + direct + RU_RULES).joinToString("\n") + "\n")
            }
        } else {
            // Removal needs the trailing newline, so a matching last line with no newline stays.
            for (r in force) out = out.replace(r + "\n", "")
            for (r in direct) out = out.replace(r + "\n", "")
            for (r in RU_RULES) out = out.replace(r + "\n", "")
        }
        return out
    }

    /** Adds `udp: true` after the `type:` line of a wireguard/amneziawg proxy block unless the next
     *  non-blank line already is a `udp:` key. */
    fun ensureWireguardUdp(yaml: String): String = WG_TYPE_RE.replace(yaml) { m ->
        val tail = yaml.substring(m.range.last + 1).lineSequence().firstOrNull { it.isNotBlank() }?.trim()
        if (tail?.startsWith("udp:") == true) m.value else "${m.value}\n    udp: true"
    }

    /** Adds `interface-name: ifaceName` after the `type:` line of each wireguard/amneziawg proxy block.
     *  No-op for a blank [ifaceName]. */
    fun applyInterfaceName(yaml: String, ifaceName: String): String =
        if (ifaceName.isBlank()) yaml else WG_TYPE_RE.replace(yaml, "$1\n    interface-name: $ifaceName")

    /**
     * ::/0 matches every IPv6 destination.
     */
    private const val IPV6_BLOCK_RULE = "  - IP-CIDR6,::/0,REJECT,no-resolve"

    /** Prepends a rule rejecting every IPv6 destination when enabled; removes it otherwise. */
    fun applyIpv6Block(yaml: String, enabled: Boolean): String = if (enabled) {
        // The substring check keeps a second call from adding a duplicate rule.
        if (IPV6_BLOCK_RULE in yaml) yaml else prependRules(yaml, "$IPV6_BLOCK_RULE\n")
    } else yaml.replace(IPV6_BLOCK_RULE + "\n", "")

    /** Private, link-local and loopback DESTINATION CIDRs forced DIRECT when on, so LAN printers
     *  and NAS boxes stay reachable; removed when off. */
    fun applyLanBypass(yaml: String, enabled: Boolean): String {
        var out = yaml
        if (enabled) {
            // Any one missing line prepends the whole list, and lines already present are not
            // stripped first.
            val needLan = LAN_RULES.any { it !in yaml }
            if (needLan) out = prependRules(out, LAN_RULES.joinToString("\n") + "\n")
        } else {
            for (r in LAN_RULES) out = out.replace(r + "\n", "")
        }
        return out
    }

    /**
     * Wraps a single mihomo proxy block [rawUri] (optionally prefixed with `__mihomo__`) into a full
     * mihomo config with a `PROXY` select group (the node plus DIRECT) and Russian traffic routed DIRECT.
     */
    fun wrapProxyBlock(rawUri: String): String {
        // The marker is removed only when a newline follows it, and lines() always yields at least
        // one element, so cleaned[0] cannot throw.
        val cleaned = rawUri.removePrefix("__mihomo__\n").lines()
        val proxyName = cleaned.firstOrNull { it.trimStart().startsWith("name:") }
            ?.substringAfter(':')?.trim()?.trim('"', '\'') ?: "proxy"
        // Re-indent the block (mixed generator indent) to a uniform 4 spaces.
        val body = cleaned.drop(1)
        // The first line is trimmed and placed after "  - ", and the remaining lines are shifted
        // to four spaces past their smallest indent. For example, body indents of 2 and 4 become 4
        // and 6.
        val minInd = body.filter { it.isNotBlank() }.minOfOrNull { it.length - it.trimStart().length } ?: 0
        val reindented = buildString {
            appendLine("  - " + cleaned[0].trimStart())
            for (l in body) appendLine(if (l.isBlank()) l else "    " + l.substring(minInd))
        }
        // trimIndent strips nothing from the body lines because the top-level keys sit at column
        // 0, so the proxy lines keep their "  - " and four-space indent and only the leading and
        // trailing blank lines are dropped.
        return """
log-level: info
ipv6: false
auto-detect-interface: false

dns:
  enable: true
  listen: "127.0.0.1:$DNS_PORT"
  ipv6: false
  # Bootstrap for resolving DoH hostnames (must be pure IP per mihomo) + the network's own
  # resolver as fallback.
  default-nameserver:
    - "8.8.8.8"
    - "system"
  # Resolves the WG/proxy ENDPOINT domain BEFORE the tunnel exists; DoH over 443 to IP literals,
  # so no bootstrap lookup is needed for it.
  proxy-server-nameserver:
    - "https://8.8.8.8/dns-query"
    - "https://1.1.1.1/dns-query"
  nameserver:
    - "https://8.8.8.8/dns-query"
    - "https://1.1.1.1/dns-query"

proxies:
${reindented.trimEnd()}

proxy-groups:
  - name: "PROXY"
    type: select
    proxies:
      - "$proxyName"
      - DIRECT

rules:
  - GEOIP,RU,DIRECT
  - GEOSITE,category-ru,DIRECT
  - DOMAIN-SUFFIX,.ru,DIRECT
  - DOMAIN-SUFFIX,.su,DIRECT
  - DOMAIN-SUFFIX,.xn--p1ai,DIRECT
  - MATCH,PROXY
""".trimIndent()
    }
}
