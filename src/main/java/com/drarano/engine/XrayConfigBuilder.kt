package com.drarano.engine

import com.drarano.db.ConnectionMode
import com.drarano.db.ProxyCredentials
import com.drarano.db.profile.ParallelOutbounds
import com.drarano.db.profile.ProfileWithActions
import com.drarano.dto.DEFAULT_DNS
import com.drarano.dto.DnsConfig
import com.drarano.dto.DnsProtocol
import com.drarano.dto.EConfigType
import com.drarano.dto.ProfileItem

import org.json.JSONArray
import org.json.JSONObject

object XrayConfigBuilder {

    /**
     * Rewrites a native xray JSON config: its `inbounds` are replaced with a
     * TUN inbound (plus the optional self-test and share SOCKS inbounds), the
     * `dns-out` / `direct` / `block` outbounds are ensured and the routing
     * rules are rebuilt. The existing outbounds and streamSettings are kept.
     *
     * `mtu` defaults to 1500.
     *
     * Returns the rewritten JSON; invalid JSON in `nativeJson` throws.
     */
    fun rewriteNativeJsonToTun(
        nativeJson: String,
        mtu: Int = 1500,
        share: LiftSnapshot? = null,
        shareSuppressed: Boolean = false,
        logDir: String? = null,
        testSocksUser: String = "",
        testSocksPass: String = "",
        testSocksPort: Int = 0,
        userSitesProxy: Set<String> = emptySet(),
        userSitesDirect: Set<String> = emptySet(),
        activeProfile: ProfileWithActions? = null,
        parallelPlan: ParallelOutbounds.GenericPlan? = null,
        dnsOverride: DnsConfig? = null,
    ): String {
        val root = JSONObject(nativeJson)

        // Кастомный DNS из настроек заменяет dns-блок целиком.
        if (dnsOverride != null) applyCustomDnsToRoot(root, dnsOverride)

        // Without logDir the native config's own log block is left untouched.
        if (logDir != null) {
            root.put("log", JSONObject().apply {
                put("loglevel", "warning")
                put("access", "none")
                put("error", "$logDir/xray_error.log")
            })
        }

        // Build TUN inbound (replaces the existing inbounds).
        // Sniffing covers http/tls/quic.
        val tunIn = JSONObject().apply {
            put("tag", "tun-in")
            put("protocol", "tun")
            put("settings", JSONObject().apply {
                put("name", "tun0")
                put("MTU", mtu)
            })
            put("sniffing", JSONObject().apply {
                put("enabled", true)
                put("destOverride", JSONArray().apply {
                    put("http"); put("tls"); put("quic")
                })
            })
        }

        val newInbounds = JSONArray()
        // Attach the TUN inbound unless the share mode runs without TUN.
        val mode: ConnectionMode? = share?.mode
        // TUN is attached when there is no share, when the share has no mode, or when the mode has
        // TUN. Only an explicit non-TUN mode removes it.
        if (share == null || mode == null || mode.hasTun) {
            newInbounds.put(tunIn)
        }
        // Optional self-test SOCKS inbound for the connection check.
        testSocksInbound(testSocksPort, testSocksUser, testSocksPass)?.let {
            newInbounds.put(it)
        }
        // Optional SOCKS5 share listener.
        shareInbound(share, shareSuppressed)?.let { newInbounds.put(it) }
        root.put("inbounds", newInbounds)

        // Ensure the outbounds array exists.
        val outbounds = root.optJSONArray("outbounds") ?: JSONArray().also {
            root.put("outbounds", it)
        }
        // The dns-out, direct and block outbounds must exist so the routing
        // rules below have targets.
        if (!(0 until outbounds.length()).any { outbounds.optJSONObject(it)?.optString("tag") == "dns-out" }) {
            outbounds.put(JSONObject().apply {
                put("tag", "dns-out")
                put("protocol", "dns")
            })
        }
        if (!(0 until outbounds.length()).any { outbounds.optJSONObject(it)?.optString("tag") == "direct" }) {
            outbounds.put(JSONObject().apply {
                put("tag", "direct")
                put("protocol", "freedom")
            })
        }
        if (!(0 until outbounds.length()).any { outbounds.optJSONObject(it)?.optString("tag") == "block" }) {
            outbounds.put(JSONObject().apply {
                put("tag", "block")
                put("protocol", "blackhole")
            })
        }

        // Build routing rules in a fixed order:
        //   - self-test SOCKS inbound → proxy
        //   - port 53                 → dns-out
        //   - non-catch-all app rules
        //   - remaining existing rules
        //   - profile catch-all rules
        val routing = root.optJSONObject("routing") ?: JSONObject().also {
            root.put("routing", it)
        }
        val existingRules = routing.optJSONArray("rules") ?: JSONArray().also {
            routing.put("rules", it)
        }
        // Keep the existing rules except DNS rules, rules targeting dns-out
        // and rules for the self-test inbound; those are re-added below.
        val filteredRules = JSONArray().let { filtered ->
            for (i in 0 until existingRules.length()) {
                val rule = existingRules.optJSONObject(i) ?: continue
                val protocols = rule.optJSONArray("protocol")
                val isDnsRule = protocols != null &&
                    (0 until protocols.length()).any { protocols.optString(it) == "dns" }
                val targetsDnsOut = rule.optString("outboundTag") == "dns-out"
                val inboundTags = rule.optJSONArray("inboundTag")
                val targetsSocksTestIn = inboundTags != null &&
                    (0 until inboundTags.length()).any { inboundTags.optString(it) == "socks-test-in" }
                if (!isDnsRule && !targetsDnsOut && !targetsSocksTestIn) filtered.put(rule)
            }
            filtered
        }
        // Order matters because Xray takes the first matching rule. Profile catch-all rules go
        // after the kept native rules so those still match before a catch-all swallows the
        // traffic.
        val newRules = JSONArray().apply {
            // Self-test SOCKS traffic uses the same outboundTag as the VPN so
            // the probe traverses the actual tunnel; it must come before the
            // other rules (Xray evaluates them in order).
            put(JSONObject().apply {
                put("type", "field")
                put("inboundTag", JSONArray().apply { put("socks-test-in") })
                put("outboundTag", "proxy")
            })
            put(JSONObject().apply {
                put("type", "field")
                put("port", "53")
                put("outboundTag", "dns-out")
            })
            // The two flags that buildTunConfig fills from ruBypass and lanBypass are passed as
            // false here.
            val appRules = AppRuleBlock.xray(activeProfile, userSitesProxy, userSitesDirect, false, false)
            AppRuleBlock.appendXrayJson(this, appRules.filter { it.kind != AppRuleBlock.Kind.PROFILE_CATCH_ALL })
            for (i in 0 until filteredRules.length()) put(filteredRules.get(i))
            AppRuleBlock.appendXrayJson(this, appRules.filter { it.kind == AppRuleBlock.Kind.PROFILE_CATCH_ALL })
        }
        routing.put("rules", newRules)

        // Append the parallel sibling outbounds, each under its own tag.
        if (parallelPlan != null && parallelPlan.hasAnything) {
            for (sibling in parallelPlan.siblings) {
                val outboundJson = buildOutboundTagged(sibling.profile, sibling.tag)
                // buildOutbound throws for HYSTERIA2 and TRUSTTUNNEL, so such a sibling aborts the
                // whole rewrite.
                outbounds.put(JSONObject(outboundJson))
            }
        }

        return root.toString()
    }

    /**
     * Build config for TUN: a TUN inbound, the optional self-test and share
     * SOCKS inbounds, the `proxy` outbound for [profile] and the routing rules.
     *
     * DNS: a routing rule sends DNS traffic to dns-out; the dns servers block
     * uses the configured [dns] server plus `localhost`, with queryStrategy IPv4.
     */
    fun buildTunConfig(
        profile: ProfileItem,
        mtu: Int = 1500,
        ruBypass: Boolean = false,
        // Optional SOCKS5 share listener.
        share: LiftSnapshot? = null,
        shareSuppressed: Boolean = false,
        // Optional second SOCKS5 inbound for connection self-test.
        testSocksUser: String = "",
        testSocksPass: String = "",
        testSocksPort: Int = 0,
        // Toggle for LAN→direct routing rule.
        lanBypass: Boolean = true,
        // When non-null, errors are logged to <logDir>/xray_error.log.
        logDir: String? = null,
        // xray log.loglevel.
        logLevel: String = "warning",
        // User-defined site-rules (PROXY/DIRECT).
        userSitesProxy: Set<String> = emptySet(),
        userSitesDirect: Set<String> = emptySet(),
        // App-/site-rules are taken from this profile.
        activeProfile: ProfileWithActions? = null,
        // `extraOutbounds` is a pre-rendered `,`-separated string of
        // sibling outbound JSON objects with unique tags. `balancers` is a
        // pre-rendered list of balancer JSON objects referencing those tags.
        extraOutbounds: String = "",
        balancers: String = "",
        // Custom DNS server.
        dns: DnsConfig = DEFAULT_DNS,
    ): String {
        val tunTag = "tun-in"
        val tunName = "tun0"

        // The TUN inbound is left out when the share mode runs without TUN.
        val includeTun = share?.mode?.hasTun != false

        val tunInbound = """
{
  "tag": "$tunTag",
  "protocol": "tun",
  "settings": { "name": "$tunName", "MTU": $mtu },
  "sniffing": { "enabled": true, "destOverride": ["http", "tls", "quic"] }
}""".trimIndent()

        // Сначала обычные правила, в конце — PROFILE catch-all правила.
        val activeRules = AppRuleBlock.xray(activeProfile, userSitesProxy, userSitesDirect, ruBypass, lanBypass)
        val appRulesCommon = AppRuleBlock.renderXrayTemplate(
            activeRules.filter { it.kind != AppRuleBlock.Kind.PROFILE_CATCH_ALL })
        val appRulesProfile = AppRuleBlock.renderXrayTemplate(
            activeRules.filter { it.kind == AppRuleBlock.Kind.PROFILE_CATCH_ALL })

        val routing = """
{
  "domainStrategy": "IPIfNonMatch",
  "rules": [
${if (testSocksPort > 0 && testSocksUser.isNotEmpty() && testSocksPass.isNotEmpty())
    """    { "type": "field", "inboundTag": ["socks-test-in"], "outboundTag": "proxy" },""" + "\n"
  else ""}    { "type": "field", "protocol": ["dns"], "outboundTag": "dns-out" },
$appRulesCommon
$appRulesProfile    { "type": "field", "network": "tcp,udp", "outboundTag": "proxy" }
  ]${if (balancers.isNotEmpty()) """,
  "balancers": [$balancers]""" else ""}
}""".trimIndent()

        // Optional second SOCKS5 inbound for the self-test, bound to
        // 127.0.0.1 only.
        val testSocksInbound = if (testSocksPort > 0 && testSocksUser.isNotEmpty() && testSocksPass.isNotEmpty()) {
            """,{
  "tag": "socks-test-in",
  "port": $testSocksPort,
  "listen": "127.0.0.1",
  "protocol": "socks",
  "settings": { "auth": "password", "accounts": [{"user":"${escapeJson(testSocksUser)}","pass":"${escapeJson(testSocksPass)}"}], "udp": true }
}"""
        } else ""

        // Optional external SOCKS5 share listener.
        val shareInbound = ShareListenerRender.of(share, shareSuppressed)?.let { listener ->
            val authClause = listener.credentials?.let { c ->
                """"auth": "password", "accounts": [{"user":${ShareCredentials.jsonString(c.user)},"pass":${ShareCredentials.jsonString(c.pass)}}]"""
            } ?: """"auth": "noauth""""
            """,{
  "tag": "socks-proxy-in",
  "port": ${listener.port},
  "listen": ${ShareCredentials.jsonString(listener.bindAddress)},
  "protocol": "socks",
  "settings": { $authClause, "udp": true },
  "sniffing": { "enabled": true, "destOverride": ["http", "tls", "quic"], "routeOnly": true }
}"""
        } ?: ""

        // With a logDir, errors are written to <logDir>/xray_error.log;
        // logLevel decides what lands in the file.
        val logBlock = if (logDir != null) {
            """{ "loglevel": "${logLevel}", "access": "none", "error": "$logDir/xray_error.log" }"""
        } else {
            """{ "loglevel": "${logLevel}" }"""
        }

        // Адрес кастомного DNS-сервера для dns-блока.
        val xrayDnsAddress = renderXrayDnsAddress(dns)

        return """{
  "log": $logBlock,
  "dns": {
    "servers": [
      { "address": "$xrayDnsAddress", "domains": [] },
      { "address": "localhost" }
    ],
    "queryStrategy": "UseIPv4"
  },
  "inbounds": [${((if (includeTun) tunInbound else "") + testSocksInbound + shareInbound).removePrefix(",")}],
  "outbounds": [
    ${buildOutbound(profile).trim().removePrefix("{").removeSuffix("}")?.let { """{"tag": "proxy", $it}""" }}${if (extraOutbounds.isNotEmpty()) ",\n    " + extraOutbounds else ""},
    {"tag": "dns-out", "protocol": "dns"},
    {"tag": "direct", "protocol": "freedom"},
    {"tag": "block", "protocol": "blackhole"}
  ],
  "routing": $routing
}"""
    }

    /**
     * Заменяет dns-блок в [json] на блок для [dns].
     *
     * При парсинг-ошибке исходный JSON возвращается без изменений (best-effort).
     */
    fun applyCustomDnsToRawJson(json: String, dns: DnsConfig): String {
        return try {
            val root = org.json.JSONObject(json)
            applyCustomDnsToRoot(root, dns)
            root.toString()
        } catch (_: Exception) {
            json
        }
    }

    internal fun applyCustomDnsToRoot(root: org.json.JSONObject, dns: DnsConfig) {
        val address = renderXrayDnsAddress(dns)
        val dnsBlock = org.json.JSONObject().apply {
            put("servers", org.json.JSONArray().apply {
                put(org.json.JSONObject().apply {
                    put("address", address)
                    put("domains", org.json.JSONArray())
                })
                // The second server is a bare string entry, not an object.
                put("localhost")
            })
            put("queryStrategy", "UseIPv4")
        }
        // This replaces any existing dns block wholesale rather than merging into it.
        root.put("dns", dnsBlock)
    }

    /** Собирает xray-style DNS-server-string для [dns]. */
    private fun renderXrayDnsAddress(dns: DnsConfig): String {
        val escapedHost = escapeJson(dns.host)
        return when (dns.protocol) {
            DnsProtocol.PLAIN -> {
                val port = dns.port
                if (port != null && port != DnsProtocol.PLAIN.defaultPort) "$escapedHost:$port" else escapedHost
            }
            DnsProtocol.DOT -> {
                val port = dns.port
                if (port != null && port != DnsProtocol.DOT.defaultPort) "tls://$escapedHost:$port" else "tls://$escapedHost"
            }
            DnsProtocol.DOH -> {
                val port = dns.port
                val portPart = if (port != null && port != DnsProtocol.DOH.defaultPort) ":$port" else ""
                "https://$escapedHost$portPart/dns-query"
            }
        }
    }

    /**
     * Build standard config with SOCKS5 inbound.
     */
    fun buildConfig(
        profile: ProfileItem,
        socksPort: Int = 10809,
        username: String = "",
        password: String = ""
    ): String {
        // Both username and password must be non-empty to enable auth. The trailing comma is part
        // of each variant because "udp" follows directly in the settings template.
        val auth = if (username.isNotEmpty() && password.isNotEmpty())
            """"auth": "password", "accounts": [{"user": "${escapeJson(username)}", "pass": "${escapeJson(password)}"}],"""
        else """"auth": "noauth","""

        val inbound = """
            {
              "tag": "socks-in",
              "port": $socksPort,
              "listen": "127.0.0.1",
              "protocol": "socks",
              "settings": { $auth "udp": true }
            }
        """.trimIndent()

        return """
{
  "log": { "loglevel": "info" },
  "inbounds": [$inbound],
  "outbounds": [${buildOutbound(profile)}]
}
""".trimIndent()
    }

    /**
     * Build a single proxy outbound with `"tag"` injected. Tag is the
     * only field that differs; everything else comes from [buildOutbound].
     */
    fun buildOutboundTagged(profile: ProfileItem, tag: String): String {
        // Strip the surrounding `{` and `}` from buildOutbound(profile)
        // and re-wrap with a tag prefix. Cheap string surgery is fine
        // here — the JSON shape from buildOutbound is deterministic.
        val base = buildOutbound(profile).trim()
        // This works because buildOutbound's trimmed output starts with "{" and ends with "}". For
        // example, `{"protocol":…}` with tag "p1" becomes `{"tag": "p1", "protocol":…}`.
        return "{\"tag\": \"" + escapeJson(tag) + "\", " +
            base.removePrefix("{").removeSuffix("}") + "}"
    }

    /** Balancer JSON is not produced; always returns an empty string. */
    fun balancersJsonFromPlan(plan: com.drarano.db.profile.ParallelOutbounds.GenericPlan): String {
        return ""
    }

    /** Renders the plan's sibling outbounds as a `,`-separated list. */
    fun extraOutboundsFromPlan(plan: com.drarano.db.profile.ParallelOutbounds.GenericPlan): String {
        // An empty result lets buildTunConfig skip the separator before extraOutbounds.
        if (!plan.hasAnything) return ""
        return plan.siblings.joinToString(",\n    ") { sibling ->
            buildOutboundTagged(sibling.profile, sibling.tag)
        }
    }

    private fun buildOutbound(p: ProfileItem): String {
        return when (p.configType) {
            EConfigType.VLESS -> buildVlessOutbound(p)
            EConfigType.VMESS -> buildVmessOutbound(p)
            EConfigType.SHADOWSOCKS -> buildSSOutbound(p)
            EConfigType.TROJAN -> buildTrojanOutbound(p)
            // error() throws IllegalStateException, which reaches every caller of buildOutbound.
            EConfigType.HYSTERIA2 -> error(
                "hysteria2 not supported by xray-core; route via SINGBOX (see EngineDetector)"
            )
            EConfigType.WIREGUARD -> buildWireguardOutbound(p)
            EConfigType.TRUSTTUNNEL ->
                error("TrustTunnel требует движок mihomo")
        }
    }

    private fun buildVlessOutbound(p: ProfileItem): String {
        // Flow is kept only for plain TCP (or no network). A profile on ws or grpc loses its flow
        // even if one is set.
        val flow = if (p.network == null || p.network == "tcp") p.flow else null
        return """
{
  "protocol": "vless",
  "settings": { "vnext": [{"address":"${escapeJson(p.server)}","port":${p.serverPort?.toIntOrNull()?:0},"users":[{"id":"${escapeJson(p.password)}","encryption":"${escapeJson(p.method ?: "none")}"${if (!flow.isNullOrEmpty()) ",\"flow\":\"${escapeJson(flow)}\"" else ""}}]}] },
  "streamSettings": ${buildStreamSettings(p)}
}
""".trimIndent()
    }

    private fun buildVmessOutbound(p: ProfileItem): String {
        return """
{
  "protocol": "vmess",
  "settings": { "vnext": [{"address":"${escapeJson(p.server)}","port":${p.serverPort?.toIntOrNull()?:0},"users":[{"id":"${escapeJson(p.password)}","security":"${escapeJson(p.method ?: "auto")}","alterId":0}]}] },
  "streamSettings": ${buildStreamSettings(p)}
}
""".trimIndent()
    }

    private fun buildSSOutbound(p: ProfileItem): String {
        // xray's `shadowsocks` protocol takes `address`+`port`+`method`+
        // `password` inside the `servers` array.
        val server = """
{
  "address": "${escapeJson(p.server)}",
  "port": ${p.serverPort?.toIntOrNull() ?: 0},
  "method": "${escapeJson(p.method)}",
  "password": "${escapeJson(p.password)}"
}
""".trimIndent()
        return """
{
  "protocol": "shadowsocks",
  "settings": { "servers": [$server] },
  "streamSettings": ${buildStreamSettings(p)}
}
""".trimIndent()
    }

    private fun buildTrojanOutbound(p: ProfileItem): String {
        return """
{
  "protocol": "trojan",
  "settings": { "servers": [{"address":"${escapeJson(p.server)}","port":${p.serverPort?.toIntOrNull()?:0},"password":"${escapeJson(p.password)}"}] },
  "streamSettings": ${buildStreamSettings(p)}
}
""".trimIndent()
    }

    /**
     * WireGuard outbound in xray's schema: endpoint goes as `host:port`,
     * reserved is an int array, the peer keys are `publicKey` +
     * `preSharedKey`.
     */
    private fun buildWireguardOutbound(p: ProfileItem): String {
        val pubkey = escapeJson(p.publicKey ?: "")
        val psk = escapeJson(p.preSharedKey ?: "")
        // The port is inserted as given, without the toIntOrNull step the other outbounds use. A
        // missing port yields "host:0".
        val endpoint = "${escapeJson(p.server)}:${p.serverPort ?: "0"}"
        val peer = """
{
  "publicKey": "$pubkey",
  "preSharedKey": "$psk",
  "endpoint": "$endpoint"
}
""".trimIndent()
        val addrs = (p.localAddress ?: "10.0.0.2/32").split(",")
            .joinToString(",") { "\"" + escapeJson(it.trim()) + "\"" }
        val reservedInts = (p.reserved ?: "0,0,0").split(",")
            .mapNotNull { it.trim().toIntOrNull() }
        // Exactly three parseable ints are required; otherwise [0,0,0] is used. For example "1,2"
        // or "1,x,3" both give [0,0,0], while " 7, 8 ,9" gives [7,8,9].
        val reservedStr = if (reservedInts.size == 3) "[${reservedInts.joinToString(",")}]" else "[0,0,0]"
        return """
{
  "protocol": "wireguard",
  "settings": {
    "secretKey": "${escapeJson(p.secretKey)}",
    "address": [$addrs],
    "peers": [$peer],
    "reserved": $reservedStr,
    "mtu": ${p.mtu ?: 1420}
  }
}
""".trimIndent()
    }

    // streamSettings: network-алиасы нормализуются ("splithttp",
    // "xhttpupgrade" → "xhttp"), затем добавляются transport-, security- и
    // finalmask-блоки, если они есть.
    private fun buildStreamSettings(p: ProfileItem): String {
        // 1. Нормализуем алиасы к canonical-именам.
        val networkRaw = p.network ?: "tcp"
        // After this mapping buildTransport only ever sees "xhttp" from this caller, although it
        // also accepts the alias names.
        val effectiveNetwork = when (networkRaw) {
            "splithttp", "xhttpupgrade" -> "xhttp"
            else -> networkRaw
        }
        // 2. Transport JSON.
        val transportJson = buildTransport(p, effectiveNetwork)
        // 3. Security.
        val securityJson = buildSecurity(p)

        // 4. finalmask. Если задан `rawFinalmask`, его entries мигрируются
        //    через [migrateClassicFinalmask]. Если он пуст, но KCP с
        //    obfsPassword или headerType=salamander — synthesize
        //    `finalmask.udp` с salamander password.
        val finalmaskJson: String? = when {
            // rawFinalmask wins over both KCP branches, even on KCP. The `!!` rests on the
            // non-empty check in this same condition.
            !p.rawFinalmask.isNullOrEmpty() -> migrateClassicFinalmask(p.rawFinalmask!!)
            effectiveNetwork == "kcp" && !p.obfsPassword.isNullOrEmpty() ->
                """{"udp":[{"type":"salamander","settings":{"password":"${escapeJson(p.obfsPassword)}"}}]}"""
            // Only reached when obfsPassword is null or empty, so obfsPassword takes priority over
            // seed as the salamander password.
            effectiveNetwork == "kcp" && p.headerType == "salamander" ->
                """{"udp":[{"type":"salamander","settings":{"password":"${escapeJson(p.seed)}"}}]}"""
            else -> null
        }

        // The transport key is derived from the network name. For example "ws" gives "wsSettings",
        // and "splithttp" gives "xhttpSettings" after normalisation. TCP without a header type
        // emits no tcpSettings at all.
        return """{
  "network": "$effectiveNetwork"${if (transportJson != null) ",\"${effectiveNetwork}Settings\": $transportJson" else ""}${if (securityJson != null) ",$securityJson" else ""}${if (finalmaskJson != null) ",\"finalmask\": $finalmaskJson" else ""}
}"""
    }

    /**
     * Миграция классических v2rayN-типов finalmask (`mkcp-original`,
     * `mkcp-aes128gcm`, `header-*`) в `mkcp-legacy` с явными settings
     * (header/value). Если ничего не изменилось или распарсить не вышло,
     * отдаём как есть.
     */
    internal fun migrateClassicFinalmask(raw: String): String {
        return try {
            val root = org.json.JSONObject(raw)
            var anyChanged = false
            val categories = root.keys().asSequence().toList()
            for (category in categories) {
                val arr = root.optJSONArray(category) ?: continue
                for (i in 0 until arr.length()) {
                    val entry = arr.optJSONObject(i) ?: continue
                    val settings = entry.optJSONObject("settings") ?: org.json.JSONObject()
                    // Unknown types hit `continue` and stay as they are. For example
                    // `{"udp":[{"type":"mkcp-aes128gcm","settings":{"password":"x"}}]}` becomes
                    // type `mkcp-legacy` with settings `{"header":"","value":"x"}`.
                    val (header, value) = when (entry.optString("type")) {
                        "mkcp-original" -> "" to ""
                        "mkcp-aes128gcm" -> "" to settings.optString("password")
                        "header-wechat" -> "wechat" to ""
                        "header-wechat-video" -> "wechat" to ""
                        "header-dns" -> "dns" to settings.optString("domain")
                        "header-srtp" -> "srtp" to ""
                        "header-utp" -> "utp" to ""
                        "header-dtls" -> "dtls" to ""
                        "header-wireguard" -> "wireguard" to ""
                        else -> continue
                    }
                    entry.put("type", "mkcp-legacy")
                    entry.put("settings", org.json.JSONObject().put("header", header).put("value", value))
                    anyChanged = true
                }
            }
            // When no entry matched, the caller gets the exact input string rather than a
            // re-serialised copy.
            if (anyChanged) root.toString() else raw
        } catch (_: Exception) {
            // Не JSON — отдаём как есть.
            raw
        }
    }

    private fun buildTransport(p: ProfileItem, network: String): String? {
        return when (network) {
            "ws" -> """
{
  "path": "${escapeJson(p.path ?: "/")}",
  "headers": ${if (!p.host.isNullOrEmpty()) "{\"Host\": \"${escapeJson(p.host)}\"}" else "{}"}
}""".trimIndent()

            "kcp" -> {
                // Если есть rawKcpSettings, используем его без устаревших
                // полей. Иначе — defaults.
                p.rawKcpSettings?.takeIf { it.isNotEmpty() }
                    ?.let { stripDeprecatedKcpFields(it) }
                    ?: """
{
  "mtu": 1350, "tti": 20,
  "uplinkCapacity": 20, "downlinkCapacity": 20,
  "congestion": true, "readBufferSize": 2, "writeBufferSize": 2
}""".trimIndent()
            }

            "tcp" -> if (p.headerType.isNullOrEmpty() || p.headerType == "none") null
                     else """{"header": {"type": "${escapeJson(p.headerType)}"}}"""

            "grpc" -> """
{
  "serviceName": "${escapeJson(p.serviceName ?: "")}",
  "authority": "${escapeJson(p.authority ?: "")}",
  "multiMode": ${p.mode == "multi"}
}""".trimIndent()

            "xhttp", "splithttp", "xhttpupgrade" -> {
                val rawHost = p.host?.takeIf { it.isNotEmpty() }
                // A null or empty mode becomes "auto". The host key is omitted entirely when host
                // is null or empty.
                val effectiveMode = p.mode?.takeIf { it.isNotEmpty() } ?: "auto"
                buildString {
                    append("{\"path\":\"").append(escapeJson(p.path ?: "/")).append("\"")
                    if (rawHost != null) append(",\"host\":\"").append(escapeJson(rawHost)).append("\"")
                    append(",\"mode\":\"").append(escapeJson(effectiveMode)).append("\"")
                    append("}")
                }
            }

            "h2", "http" -> """
{
  "path": "${escapeJson(p.path ?: "/")}",
  "host": ${if (!p.host.isNullOrEmpty()) "[\"${escapeJson(p.host)}\"]" else "[]"}
}""".trimIndent()

            else -> null
        }
    }

    private fun buildSecurity(p: ProfileItem): String? {
        val sec = p.security ?: return null
        return when (sec) {
            "tls" -> {
                // An empty sni is not null, so it is used as-is rather than falling back to the
                // server.
                val serverName = p.sni ?: p.server ?: ""
                // Blank items are dropped and the rest trimmed. For example "h2, ,http/1.1" gives
                // ["h2","http/1.1"].
                val alpnParts = p.alpn?.split(",")
                    ?.filter { it.isNotBlank() }
                    ?.joinToString(",") { "\"${escapeJson(it.trim())}\"" }
                    ?: ""
                val alpnField = if (alpnParts.isNotEmpty()) """"alpn": [$alpnParts]""" else ""
                val fpVal = p.fingerPrint ?: ""
                // TLS omits fingerprint when it is empty, whereas reality defaults it to "chrome".
                val fpField = if (fpVal.isNotEmpty()) """"fingerprint": "${escapeJson(fpVal)}"""" else ""
                """"security": "tls",""" +
                    """"tlsSettings": {
  "serverName": "${escapeJson(serverName)}"${if (alpnField.isNotEmpty()) ",$alpnField" else ""}${if (fpField.isNotEmpty()) ",$fpField" else ""}
}"""
            }
            "reality" -> {
                val serverName = p.sni ?: p.server ?: ""
                val fp = p.fingerPrint ?: "chrome"
                """"security": "reality",""" +
                    """"realitySettings": {
  "serverName": "${escapeJson(serverName)}",
  "fingerprint": "${escapeJson(fp)}",
  "publicKey": "${escapeJson(p.publicKey ?: "")}",
  "shortId": "${escapeJson(p.shortId ?: "")}",
  "spiderX": "${escapeJson(p.spiderX ?: "")}"
}"""
            }
            else -> null
        }
    }

    /**
     * External SOCKS5 share inbound, bound to the listener's bind address.
     * Returns null when [ShareListenerRender] yields no listener.
     */
    internal fun shareInbound(share: LiftSnapshot?, shareSuppressed: Boolean): JSONObject? {
        val listener = ShareListenerRender.of(share, shareSuppressed) ?: return null
        return JSONObject().apply {
            put("tag", "socks-proxy-in")
            put("port", listener.port)
            put("listen", listener.bindAddress)
            put("protocol", "socks")
            put("settings", JSONObject().apply {
                val credentials: ProxyCredentials? = listener.credentials
                if (credentials != null) {
                    put("auth", "password")
                    put("accounts", JSONArray().apply {
                        put(JSONObject().apply {
                            // org.json escapes values on serialisation, so escapeJson is not
                            // applied here, unlike in the string templates.
                            put("user", credentials.user)
                            put("pass", credentials.pass)
                        })
                    })
                } else {
                    put("auth", "noauth")
                }
                put("udp", true)
            })
            put("sniffing", JSONObject().apply {
                put("enabled", true)
                put("destOverride", JSONArray().apply {
                    put("http"); put("tls"); put("quic")
                })
                put("routeOnly", true)
            })
        }
    }

    /**
     * Optional SOCKS5 inbound for the connection self-test, bound to
     * `127.0.0.1` and protected by password credentials. Returns null unless
     * port, user and password are all set.
     */
    internal fun testSocksInbound(port: Int, user: String, pass: String): JSONObject? {
        // A port of zero or below, or an empty user or password, disables the self-test inbound.
        if (port <= 0 || user.isEmpty() || pass.isEmpty()) return null
        return JSONObject().apply {
            put("tag", "socks-test-in")
            put("port", port)
            put("listen", "127.0.0.1")
            put("protocol", "socks")
            put("settings", JSONObject().apply {
                put("auth", "password")
                put("accounts", JSONArray().apply {
                    put(JSONObject().apply {
                        put("user", user)
                        put("pass", pass)
                    })
                })
                put("udp", true)
            })
        }
    }

    /**
     * Strips the deprecated `header` and `seed` fields from raw KCP stream
     * settings. If the raw blob isn't valid JSON it is returned unchanged.
     */
    private fun stripDeprecatedKcpFields(rawKcpJson: String): String {
        return try {
            val obj = JSONObject(rawKcpJson)
            // Only these two keys are removed; the rest of the raw KCP object passes through. JSON
            // that fails to parse is returned unchanged.
            obj.remove("header")
            obj.remove("seed")
            obj.toString()
        } catch (_: Exception) {
            rawKcpJson
        }
    }

    private fun buildJsonObj(vararg pairs: Pair<String, String>): String {
        return pairs.joinToString(",") { """"${it.first}": ${it.second}""" }
    }

    private fun escapeJson(value: String?): String {
        // A null input yields "", so null fields render as empty JSON strings.
        if (value == null) return ""
        // Backslash is replaced first so the backslashes added by the later replacements are not
        // doubled. Only these four characters are rewritten.
        return value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }
}
