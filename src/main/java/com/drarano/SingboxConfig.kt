/*
 * Builds sing-box configuration JSON as text and edits existing configs through org.json.
 * `buildTunFromProfile` picks the main outbound: either the user's native JSON with its tag forced
 * to "proxy", or one produced by the per-protocol builders. It then hands that outbound to
 * `buildTunConfig`, which splices in the inbounds, sniff rules, the DNS block, the rule block from
 * `AppRuleBlock` and any extra outbounds. Every generated outbound carries the tag "proxy", which
 * the route `final`, the DNS detour and `extractServerHost` all look up.
 * `buildOutboundFromProfileTagged` rewrites that tag so sibling outbounds can sit beside it.
 */
package com.drarano

import com.drarano.dto.EConfigType
import com.drarano.dto.ProfileItem
import com.drarano.engine.AppRuleBlock
import com.drarano.engine.ShareCredentials
import com.drarano.engine.SingboxGeoExporter

import org.json.JSONException

object SingboxConfig {

    private fun escapeJson(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * Assembles the full TUN config as one text template. Each optional inbound or rule is joined
     * with ",\n" only when something already precedes it, which keeps the arrays valid JSON
     * whichever parts are absent. `outbound` must already be a complete JSON object whose tag is
     * "proxy", since the route's `final` and the remote DNS detour name that tag.
     */
    private fun buildTunConfig(
        outbound: String,
        pkg: String,
        ruBypass: Boolean = false,
        ruGeoipSrsPath: String? = null,
        ruGeositeSrsPath: String? = null,
        snapshot: com.drarano.engine.LiftSnapshot? = null,
        shareSuppressed: Boolean = false,
        testSocksUser: String = "",
        testSocksPass: String = "",
        testSocksPort: Int = 0,
        lanBypass: Boolean = true,
        userSitesProxy: Set<String> = emptySet(),
        userSitesDirect: Set<String> = emptySet(),
        profile: com.drarano.db.profile.ProfileWithActions? = null,
        extraOutbounds: String = "",
        extraRuleSets: List<SingboxGeoExporter.RuleSet> = emptyList(),
        dns: com.drarano.dto.DnsConfig = com.drarano.dto.DEFAULT_DNS,
    ): String {
        // A null listener means no share inbound, and every later check on `socksInbound` then
        // skips the share parts.
        val listener = com.drarano.engine.ShareListenerRender.of(snapshot, shareSuppressed)
        val socksInbound = listener?.let { l ->
            // sing-box SOCKS5 серверный inbound: user/pass в `users[]`, не в URI.
            val credBlock = l.credentials?.let { c ->
                """,
      "users": [{"username": ${ShareCredentials.jsonString(c.user)}, "password": ${ShareCredentials.jsonString(c.pass)}}]"""
            } ?: ""
            """    {
      "type": "socks",
      "tag": "socks-proxy-in",
      "listen": ${ShareCredentials.jsonString(l.bindAddress)},
      "listen_port": ${l.port}$credBlock
    }"""
        }
        val activeMode = snapshot?.mode
        // The TUN inbound is left out only when a snapshot mode exists and reports `hasTun` as
        // false. A null snapshot or a null mode both keep TUN on.
        val tunEnabled = activeMode?.hasTun != false
        val autoRouteEnabled = tunEnabled
        // All three conditions must hold, so port 1080 with an empty password still yields no test
        // inbound and no test rule.
        val testModeEnabled = testSocksPort > 0 && testSocksUser.isNotEmpty() && testSocksPass.isNotEmpty()
        val inbounds = buildString {
            // The TUN inbound lists `pkg` in `exclude_package`, so that package's traffic is not
            // captured by the tunnel.
            if (autoRouteEnabled) {
                append("""    {
      "type": "tun",
      "tag": "tun-in",
      "stack": "gvisor",
      "address": ["172.19.0.1/30"],
      "mtu": 1500,
      "auto_route": true,
      "strict_route": false,
      "exclude_package": ["${escapeJson(pkg)}"]
    }""")
            }
            if (testModeEnabled) {
                // The comma is only needed when the TUN inbound was written before this one.
                if (isNotEmpty()) append(",\n")
                append("""    {
      "type": "socks",
      "tag": "socks-test-in",
      "listen": "127.0.0.1",
      "listen_port": $testSocksPort,
      "users": [{"username": "${escapeJson(testSocksUser)}", "password": "${escapeJson(testSocksPass)}"}]
    }""")
            }
            socksInbound?.let {
                if (isNotEmpty()) append(",\n")
                append(it)
            }
        }
        // Sniff-правило для каждого включённого inbound'а (tun-in и
        // socks-proxy-in); socks-test-in не сниффится.
        val sniffRule = buildString {
            if (autoRouteEnabled) {
                append("""      { "inbound": "tun-in", "action": "sniff" }""")
            }
            socksInbound?.let {
                // The separator is needed only when the tun-in sniff rule came first.
                if (isNotEmpty()) append(",\n")
                append("""      { "inbound": "socks-proxy-in", "action": "sniff" }""")
            }
        }
        // Пустая строка при выключенном test-mode.
        val testModeOverride = if (testModeEnabled) {
            """${if (sniffRule.isNotEmpty()) "," else ""}
      { "inbound": "socks-test-in", "outbound": "proxy" }"""
        } else ""

        // app/site rules → sing-box shapes via SingboxTemplate.
        val ruleBlock = AppRuleBlock.singbox(profile, userSitesProxy, userSitesDirect, ruBypass, lanBypass, ruGeoipSrsPath, ruGeositeSrsPath)
        // The rendered text is inserted as-is after hijack-dns, with no separator added around it.
        val ruRules: String = AppRuleBlock.renderSingboxTemplate(ruleBlock)

        // This field is placed directly after `"final": "proxy"` and the template adds no comma
        // there. A non-empty value therefore has to bring its own leading comma.
        val ruRuleSetField: String = AppRuleBlock.singboxRuleSetField(ruGeoipSrsPath, ruGeositeSrsPath, extraRuleSets)

        // The remote server always detours through "proxy", while the "local" server defined next
        // to it handles `default_domain_resolver`.
        val remoteDnsServer = renderRemoteDnsServer(dns)
        // After the sniff and test rules the template adds a comma only if either produced text.
        // With no TUN, no share and no test mode, hijack-dns becomes the first rule. `trimIndent`
        // strips the common leading indentation, and both DNS and the domain resolver use the
        // ipv4_only strategy.
        return """
{
  "log": { "level": "info" },
  "dns": {
    "servers": [
      $remoteDnsServer,
      { "tag": "local",  "type": "local" }
    ],
    "final": "remote",
    "strategy": "ipv4_only"
  },
  "inbounds": [
$inbounds
  ],
  "outbounds": [
    $outbound${if (extraOutbounds.isNotEmpty()) ",\n    $extraOutbounds" else ""},
    { "type": "direct", "tag": "direct" },
    { "type": "block",  "tag": "block"  }
  ],
  "route": {
    "rules": [
$sniffRule$testModeOverride${if (sniffRule.isNotEmpty() || testModeEnabled) "," else ""}
      { "protocol": "dns", "action": "hijack-dns" },
      $ruRules
    ],
    "auto_detect_interface": true,
    "default_domain_resolver": { "server": "local", "strategy": "ipv4_only" },
    "final": "proxy"$ruRuleSetField
  }
}
""".trimIndent()
    }

    /**
     * The public entry for TUN mode; it resolves the main outbound and forwards every other
     * argument unchanged to `buildTunConfig`.
     */
    fun buildTunFromProfile(
        profile: ProfileItem,
        packageName: String,
        ruBypass: Boolean = false,
        ruGeoipSrsPath: String? = null,
        ruGeositeSrsPath: String? = null,
        share: com.drarano.engine.LiftSnapshot? = null,
        shareSuppressed: Boolean = false,
        testSocksUser: String = "",
        testSocksPass: String = "",
        testSocksPort: Int = 0,
        lanBypass: Boolean = true,
        userSitesProxy: Set<String> = emptySet(),
        userSitesDirect: Set<String> = emptySet(),
        activeProfile: com.drarano.db.profile.ProfileWithActions? = null,
        extraOutbounds: String = "",
        extraRuleSets: List<SingboxGeoExporter.RuleSet> = emptyList(),
        dns: com.drarano.dto.DnsConfig = com.drarano.dto.DEFAULT_DNS,
    ): String {
        val outbound: String = if (profile.nativeSingboxJson) {
            // Native sing-box JSON: reuse the user's own outbound instead of
            // flattening it into our generic builder. Re-tag it to "proxy" so
            // the generated route/DNS rules keep resolving.
            val obj = org.json.JSONObject(profile.rawUri)
            obj.put("tag", "proxy")
            obj.toString()
        } else {
            // The generic path can also throw, because TrustTunnel profiles raise an error in
            // `buildOutboundFromProfile`.
            buildOutboundFromProfile(profile)
        }
        return buildTunConfig(
            outbound, packageName, ruBypass, ruGeoipSrsPath, ruGeositeSrsPath,
            share, shareSuppressed,
            testSocksUser, testSocksPass, testSocksPort,
            lanBypass, userSitesProxy, userSitesDirect, activeProfile,
            extraOutbounds, extraRuleSets,
            dns = dns,
        )
    }

    /**
     * Replaces the "dns" section of a raw sing-box JSON config with one built
     * from [dns]. Returns [json] unchanged if it can't be parsed.
     */
    fun applyCustomDnsToRawJson(json: String, dns: com.drarano.dto.DnsConfig, detourProxy: Boolean = true): String {
        return try {
            // Any exception from parsing or from `applyCustomDnsToRoot` falls through to the
            // catch, so the caller gets the original text back.
            val obj = org.json.JSONObject(json)
            applyCustomDnsToRoot(obj, dns, detourProxy)
            obj.toString()
        } catch (_: Exception) {
            json
        }
    }

    /**
     * Replaces root["dns"] with a DNS section whose remote server is [dns]
     * (PLAIN → udp, DOT → tls, DOH → https), plus a local server used for
     * resolving outbound addresses.
     */
    @Throws(JSONException::class)
    internal fun applyCustomDnsToRoot(root: org.json.JSONObject, dns: com.drarano.dto.DnsConfig, detourProxy: Boolean) {
        val host = escapeJson(dns.host)
        // A null port falls back to the protocol's default port, so a DOT entry without a port
        // uses DOT's default.
        val port = dns.port ?: dns.protocol.defaultPort
        val type = when (dns.protocol) {
            com.drarano.dto.DnsProtocol.PLAIN -> "udp"
            com.drarano.dto.DnsProtocol.DOT -> "tls"
            com.drarano.dto.DnsProtocol.DOH -> "https"
        }
        // The whole existing "dns" object is replaced, so any servers or rules already in the
        // config are dropped.
        val dnsSection = org.json.JSONObject().apply {
            val servers = org.json.JSONArray()
            servers.put(org.json.JSONObject().apply {
                put("tag", "remote")
                put("type", type)
                put("server", host)
                put("server_port", port)
                // When `detourProxy` is false, the remote server is written without any detour
                // field.
                if (detourProxy) put("detour", "proxy")
            })
            servers.put(org.json.JSONObject().apply {
                put("tag", "local")
                put("type", "local")
            })
            put("servers", servers)
            val rules = org.json.JSONArray()
            // The rule matching outbound "any" sends those queries to the local server, which is
            // how outbound addresses get resolved without the remote server.
            rules.put(org.json.JSONObject().apply {
                put("outbound", "any")
                put("server", "local")
            })
            put("rules", rules)
            put("final", "remote")
            put("strategy", "ipv4_only")
        }
        root.put("dns", dnsSection)
    }

    /**
     * Renders the remote sing-box DNS-server entry for the TUN dns block.
     * Scheme maps to the sing-box `type` field name:
     *   PLAIN → udp, DOT → tls, DOH → https.
     */
    private fun renderRemoteDnsServer(dns: com.drarano.dto.DnsConfig): String {
        // Uses the same type and port mapping as `applyCustomDnsToRoot`, but the detour to "proxy"
        // here is unconditional.
        val host = escapeJson(dns.host)
        val port = dns.port ?: dns.protocol.defaultPort
        val type = when (dns.protocol) {
            com.drarano.dto.DnsProtocol.PLAIN -> "udp"
            com.drarano.dto.DnsProtocol.DOT -> "tls"
            com.drarano.dto.DnsProtocol.DOH -> "https"
        }
        return """{ "tag": "remote", "type": "$type", "server": "$host", "server_port": $port, "detour": "proxy" }"""
    }

    /**
     * Builds a sing-box outbound JSON for the given profile under the given
     * [tag], so several outbounds can be registered side by side.
     */
    fun buildOutboundFromProfileTagged(profile: ProfileItem, tag: String): String {
        // Build with the default `proxy` tag then swap in [tag].
        val base = buildOutboundFromProfile(profile)
        // This depends on the exact compact text `"tag":"proxy"` that the per-protocol builders
        // emit, written without spaces. Only the first match changes, which is the outbound's own
        // tag because every builder writes the tag second. A native-JSON outbound never passes
        // through here.
        return base.replaceFirst("\"tag\":\"proxy\"", "\"tag\":\"${escapeJson(tag)}\"")
    }

    /**
     * Renders the plan's sibling outbounds, each under its own tag, for the
     * `extraOutbounds` slot. Empty string when the plan has nothing to add.
     */
    fun extraOutboundsFromPlan(plan: com.drarano.db.profile.ParallelOutbounds.GenericPlan): String {
        // The siblings are joined with ",\n    " to match the indentation where `buildTunConfig`
        // appends `extraOutbounds`.
        if (!plan.hasAnything) return ""
        return plan.siblings.joinToString(",\n    ") { s ->
            buildOutboundFromProfileTagged(s.profile, s.tag)
        }
    }

    /**
     * Extracts the `server` of the first `proxy`-tagged outbound from a
     * sing-box config JSON. Returns null if it is missing or blank, or for
     * invalid JSON; never throws.
     */
    fun extractServerHost(configJson: String): String? = runCatching {
        val obj = org.json.JSONObject(configJson)
        val outbounds = obj.optJSONArray("outbounds") ?: return@runCatching null
        // Only the first outbound tagged "proxy" counts. If its server is blank the loop stops and
        // null is returned, even when a later outbound has the same tag. Missing arrays or bad
        // JSON also end in null through `runCatching`.
        for (i in 0 until outbounds.length()) {
            val o = outbounds.optJSONObject(i) ?: continue
            if (o.optString("tag") == "proxy") {
                val s = o.optString("server")
                if (!s.isNullOrBlank()) return@runCatching s
                break
            }
        }
        null
    }.getOrNull()

    /**
     * Every branch that returns produces an outbound tagged "proxy". TRUSTTUNNEL throws
     * IllegalStateException through `error`.
     */
    private fun buildOutboundFromProfile(profile: ProfileItem): String {
        return when (profile.configType) {
            EConfigType.TRUSTTUNNEL -> error("TrustTunnel требует движок mihomo")
            EConfigType.VLESS -> buildVlessSb(profile)
            EConfigType.VMESS -> buildVmessSb(profile)
            EConfigType.SHADOWSOCKS -> buildSSSb(profile)
            EConfigType.TROJAN -> buildTrojanSb(profile)
            EConfigType.HYSTERIA2 -> buildHysteria2Sb(profile)
            EConfigType.WIREGUARD -> buildWireguardSb(profile)
        }
    }

    private fun buildVlessSb(p: ProfileItem): String {
        val sb = StringBuilder()
        sb.append("{\"type\":\"vless\",\"tag\":\"proxy\",")
        // The port is stored as a string, and a null or non-numeric value such as "abc" becomes 0.
        sb.append("\"server\":\"${escapeJson(p.server ?: "")}\",\"server_port\":${p.serverPort?.toIntOrNull() ?: 0},")
        sb.append("\"uuid\":\"${escapeJson(p.password ?: "")}\"")
        // The flow field is written only when it is non-empty; otherwise the key is omitted.
        if (!p.flow.isNullOrEmpty()) sb.append(",\"flow\":\"${escapeJson(p.flow!!)}\"")
        // `buildSbTls` returns a fragment that already starts with a comma and its own key. The
        // transport object is returned bare and gets its key added here.
        buildSbTls(p)?.let { sb.append(it) }
        buildSbTransport(p)?.let { sb.append(",\"transport\":$it") }
        sb.append("}")
        return sb.toString()
    }

    private fun buildVmessSb(p: ProfileItem): String {
        val sb = StringBuilder()
        sb.append("{\"type\":\"vmess\",\"tag\":\"proxy\",")
        sb.append("\"server\":\"${escapeJson(p.server ?: "")}\",\"server_port\":${p.serverPort?.toIntOrNull() ?: 0},")
        // The UUID is read from `password`, and the security method defaults to "auto" when
        // `method` is null. `alter_id` is always 0.
        sb.append("\"uuid\":\"${escapeJson(p.password ?: "")}\",\"security\":\"${escapeJson(p.method ?: "auto")}\",")
        sb.append("\"alter_id\":0")
        buildSbTls(p)?.let { sb.append(it) }
        buildSbTransport(p)?.let { sb.append(",\"transport\":$it") }
        sb.append("}")
        return sb.toString()
    }

    /**
     * Shadowsocks outbounds get neither TLS nor a transport; only the method and password are
     * added.
     */
    private fun buildSSSb(p: ProfileItem): String {
        val sb = StringBuilder()
        sb.append("{\"type\":\"shadowsocks\",\"tag\":\"proxy\",")
        sb.append("\"server\":\"${escapeJson(p.server ?: "")}\",\"server_port\":${p.serverPort?.toIntOrNull() ?: 0},")
        sb.append("\"method\":\"${escapeJson(p.method ?: "")}\",\"password\":\"${escapeJson(p.password ?: "")}\"")
        sb.append("}")
        return sb.toString()
    }

    private fun buildTrojanSb(p: ProfileItem): String {
        val sb = StringBuilder()
        sb.append("{\"type\":\"trojan\",\"tag\":\"proxy\",")
        sb.append("\"server\":\"${escapeJson(p.server ?: "")}\",\"server_port\":${p.serverPort?.toIntOrNull() ?: 0},")
        sb.append("\"password\":\"${escapeJson(p.password ?: "")}\"")
        buildSbTls(p)?.let { sb.append(it) }
        buildSbTransport(p)?.let { sb.append(",\"transport\":$it") }
        sb.append("}")
        return sb.toString()
    }

    private fun buildHysteria2Sb(p: ProfileItem): String {
        val sb = StringBuilder()
        sb.append("{\"type\":\"hysteria2\",\"tag\":\"proxy\",")
        sb.append("\"server\":\"${escapeJson(p.server ?: "")}\",\"server_port\":${p.serverPort?.toIntOrNull() ?: 0},")
        sb.append("\"password\":\"${escapeJson(p.password ?: "")}\"")
        // hysteria2 always uses TLS + ALPN h3
        if (!p.obfsPassword.isNullOrEmpty()) {
            sb.append(",\"obfs\":{\"type\":\"salamander\",\"password\":\"${escapeJson(p.obfsPassword!!)}\"}")
        }
        // Unlike the shared TLS helper, this block is written regardless of `security`. The server
        // name falls back to the server address.
        val sni = escapeJson(p.sni ?: p.server ?: "")
        val ins = p.insecure == true
        sb.append(",\"tls\":{\"enabled\":true,\"server_name\":\"$sni\",\"alpn\":[\"h3\"],\"insecure\":$ins}")
        sb.append("}")
        return sb.toString()
    }

    private fun buildWireguardSb(p: ProfileItem): String {
        val localAddr = (p.localAddress ?: "10.0.0.2/32")
            .split(",").map { "\"${escapeJson(it.trim())}\"" }.joinToString(",")
        // Parts that are not integers are dropped. For example, "1, 2, x" leaves two values, fails
        // the size-3 check and is written as [0,0,0].
        val reservedTrio = (p.reserved ?: "0,0,0")
            .split(",").mapNotNull { it.trim().toIntOrNull() }
        val reservedJson = if (reservedTrio.size == 3) "[${reservedTrio.joinToString(",")}]" else "[0,0,0]"

        val sb = StringBuilder()
        sb.append("{\"type\":\"wireguard\",\"tag\":\"proxy\",")
        sb.append("\"server\":\"${escapeJson(p.server ?: "")}\",\"server_port\":${p.serverPort?.toIntOrNull() ?: 0},")
        sb.append("\"private_key\":\"${escapeJson(p.secretKey ?: "")}\",\"peer_public_key\":\"${escapeJson(p.publicKey ?: "")}\",")
        sb.append("\"pre_shared_key\":\"${escapeJson(p.preSharedKey ?: "")}\",")
        // The MTU falls back to 1420 when the profile has none.
        sb.append("\"local_address\":[$localAddr],\"reserved\":$reservedJson,\"mtu\":${p.mtu ?: 1420}")
        sb.append("}")
        return sb.toString()
    }

    private fun buildSbTls(p: ProfileItem): String? {
        // A null security value means no TLS, and unrecognised values also return null without
        // adding a key.
        val security = p.security ?: return null
        return when (security) {
            "tls" -> {
                val sni = escapeJson(p.sni ?: p.server ?: "")
                // Blank entries are dropped before trimming, so "h2,,http/1.1" yields
                // ["h2","http/1.1"]. An empty result omits the alpn key.
                val alpn = p.alpn?.split(",")?.filter { it.isNotBlank() }?.joinToString(",") { "\"${escapeJson(it.trim())}\"" }
                val alpnJson = if (!alpn.isNullOrEmpty()) ",\"alpn\":[$alpn]" else ""
                val fp = p.fingerPrint
                // Plain TLS adds utls only when a fingerprint is set, whereas the reality branch
                // defaults the fingerprint to "chrome".
                val fpJson = if (!fp.isNullOrEmpty()) {
                    ",\"utls\":{\"enabled\":true,\"fingerprint\":\"${escapeJson(fp)}\"}"
                } else ""
                val ins = p.insecure == true
                ",\"tls\":{\"enabled\":true,\"server_name\":\"$sni\"$fpJson$alpnJson,\"insecure\":$ins}"
            }
            "reality" -> {
                // Reality uses the profile's public key and short id, each defaulting to the empty
                // string when null.
                val sni = escapeJson(p.sni ?: p.server ?: "")
                val fp = escapeJson(p.fingerPrint ?: "chrome")
                val pbk = escapeJson(p.publicKey ?: "")
                val sid = escapeJson(p.shortId ?: "")
                ",\"tls\":{\"enabled\":true,\"server_name\":\"$sni\",\"utls\":{\"enabled\":true,\"fingerprint\":\"$fp\"},\"reality\":{\"enabled\":true,\"public_key\":\"$pbk\",\"short_id\":\"$sid\"}}"
            }
            else -> null
        }
    }

    private fun buildSbTransport(p: ProfileItem): String? {
        // Any other network value, including null, returns null, and the outbound is then written
        // without a transport key.
        return when (p.network) {
            "ws" -> {
                val path = escapeJson(p.path ?: "/")
                val host = p.host
                val hostJson = if (!host.isNullOrEmpty()) ",\"headers\":{\"Host\":\"${escapeJson(host)}\"}" else ""
                "{\"type\":\"ws\",\"path\":\"$path\"$hostJson}"
            }
            "grpc" -> {
                // A missing service name is written as an empty string.
                val svc = escapeJson(p.serviceName ?: "")
                "{\"type\":\"grpc\",\"service_name\":\"$svc\"}"
            }
            "xhttp" -> {
                val path = escapeJson(p.path ?: "/")
                val mode = p.mode
                // The mode field is included only when the profile's mode is non-empty.
                val modeJson = if (!mode.isNullOrEmpty()) ",\"mode\":\"${escapeJson(mode)}\"" else ""
                "{\"type\":\"xhttp\",\"path\":\"$path\"$modeJson}"
            }
            // h2 and http both map to sing-box's `http` transport.
            "http", "h2" -> {
                val path = escapeJson(p.path ?: "/")
                // The whole host string becomes a single array element without being split, and a
                // missing host gives an empty array.
                val hostJson = if (!p.host.isNullOrEmpty()) "[\"${escapeJson(p.host!!)}\"]" else "[]"
                "{\"type\":\"http\",\"path\":\"$path\",\"host\":$hostJson}"
            }
            else -> null
        }
    }
}
