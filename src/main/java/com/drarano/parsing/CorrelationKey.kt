package com.drarano.parsing

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Key that matches the *same server config* across two different paste formats (e.g. an Xray
 * `vless://` share link and its Mihomo YAML conversion).
 *
 * Only the endpoint (host + port) is compared - UUID is *not* part of the key, so two configs
 * pointing at example.com:443 with different UUIDs share the same key.
 *
 * Returns null if no endpoint can be extracted (malformed paste, infrastructure-only outbound,
 * unknown format). Callers should treat null as "this parsed outbound has no comparable key".
 */
object CorrelationKey {

    /**
     * Named null returned where no endpoint can be extracted.
     */
    val NO_KEY: Endpoint? = null

    data class Endpoint(val host: String, val port: String)

    /**
     * Returns the correlation key for the first proxy outbound in [rawContent], or null if no
     * endpoint can be found. Skips infrastructure outbounds (`freedom`, `blackhole`, `block`,
     * `direct`) per the same rule used by [firstProxyOutbound].
     */
    fun endpoint(rawContent: String): Endpoint? {
        val trimmed = rawContent.trim()
        return when {
            trimmed.startsWith("__mihomo__\n") ->
                endpointFromMihomoBlock(trimmed.removePrefix("__mihomo__\n"))

            trimmed.startsWith("{") -> endpointFromJsonObject(trimmed)
            trimmed.startsWith("[") -> endpointFromJsonArray(trimmed)
            // JSON prefixes are checked first, so a URI scheme only counts when the whole trimmed
            // value starts with it.
            isHierarchicalUri(trimmed) -> endpointFromUri(trimmed)
            else -> null
        }
    }

    // URI parsing -----------------------------------------------------------------------------

    // Per-scheme so that a string like `garbage vless://...` does not classify the whole value
    // as a URI - the parser must start with the scheme itself.
    private val HIERARCHICAL_URI_SCHEMES = listOf(
        "vless://",
        "trojan://",
        "hysteria2://",
        "hy2://",
        "ss://",
        "wireguard://",
        "wg://",
    )

    private fun isHierarchicalUri(t: String): Boolean =
        HIERARCHICAL_URI_SCHEMES.any { t.startsWith(it) }

    // Parses the link (without its `#` fragment) with `java.net.URI` and takes host and port.
    private fun endpointFromUri(uri: String): Endpoint? = runCatching {
        // The fragment is dropped before parsing, so characters in a remark never make URI parsing
        // fail.
        val cleaned = uri.substringBefore('#')
        // The raw text is tried first and only re-escaped on failure. Escaping the query does not
        // change host or port.
        val parsed = runCatching { URI(cleaned) }.getOrElse {
            // Query parameters may include spaces, | { } which makes `java.net.URI` reject the
            // whole input. Re-escape them to keep host/port.
            val safe = cleaned
                .replace(" ", "%20")
                .replace("|", "%7C")
                .replace("{", "%7B")
                .replace("}", "%7D")
            URI(safe)
        }
        val host = parsed.host
        if (host.isNullOrEmpty()) return@runCatching null
        val portRaw = parsed.port.takeIf { it > 0 }?.toString()
        normalize(host, portRaw ?: NO_PORT)
    }.getOrNull()

    // Mihomo YAML ------------------------------------------------------------------------------

    /**
     * Pulls `server:` and `port:` out of a Mihomo block. Tolerant of YAML quoting (single and
     * double quotes around values); lines indented by more than 4 characters are ignored.
     */
    private fun endpointFromMihomoBlock(block: String): Endpoint? {
        var host: String? = null
        var port: String? = null
        block.lines().forEach { line ->
            if (line.isBlank()) return@forEach
            val indent = line.length - line.trimStart().length
            if (indent > 4) return@forEach
            val trimmed = line.trimStart()
            // Ignore continuation lines that are part of an inline list/map (they start with `-` or
            // are deeper-than-expected).
            if (trimmed.startsWith("- ")) return@forEach
            val colon = trimmed.indexOf(':')
            if (colon < 0) return@forEach
            // Keys are compared lowercase with `-` mapped to `_`. If a key repeats, the last
            // occurrence at indent 4 or less wins.
            val key = trimmed.substring(0, colon).trim().lowercase().replace('-', '_')
            // The split is at the first colon only, so `server: ::1` keeps `::1`. Surrounding
            // quotes are stripped, so `'443'` becomes `443`.
            val value = trimmed.substring(colon + 1).trim().trim('"', '\'')
            when (key) {
                "server" -> if (value.isNotEmpty()) host = value
                "port" -> if (value.isNotEmpty()) port = value
            }
        }
        // A port without a server gives no key.
        return host?.let { normalize(it, port ?: NO_PORT) }
    }

    // Xray / sing-box JSON --------------------------------------------------------------------

    private fun endpointFromJsonObject(text: String): Endpoint? = runCatching {
        val root = JSONObject(text)
        val outbounds = root.optJSONArray("outbounds")
        // With no `outbounds` array, the root itself is read as one outbound. If the array holds
        // only infrastructure outbounds, the result is null and the root is not used instead.
        val ob = (if (outbounds != null) firstProxyOutbound(outbounds) else root)
            ?: return@runCatching null
        // Xray layout is tried before sing-box layout.
        endpointFromXrayOutbound(ob) ?: endpointFromSingboxOutbound(ob)
    }.getOrNull()

    /** Iterates a JSON array and finds the first `{...}` object that looks like an outbound. */
    private fun endpointFromJsonArray(text: String): Endpoint? = runCatching {
        val arr = JSONArray(text)
        var found: Endpoint? = null
        var i = 0
        while (i < arr.length()) {
            // Non-object elements are skipped. Each object is re-parsed as a full config, and the
            // first one that yields an endpoint wins.
            arr.optJSONObject(i)?.let { obj ->
                endpointFromJsonObject(obj.toString())?.let { endpoint ->
                    found = endpoint
                    return@runCatching found
                }
            }
            i++
        }
        found
    }.getOrNull()

    private val XRAY_INFRA_PROTOCOLS = setOf("freedom", "blackhole")
    private val INFRA_TAGS = setOf("direct", "block")
    private val SINGBOX_INFRA_TYPES = setOf("direct", "block", "dns", "selector", "urltest", "loadbalance")

    /**
     * Returns the first usable proxy outbound: skips protocols `freedom` and `blackhole`, skips
     * `type: direct`/`block`, `dns`, `selector`, `urltest`, `loadbalance`, and skips outbounds
     * tagged `direct` or `block`. Returns null if no qualifying outbound is found - the caller
     * must not assume `outbounds[0]` is a real proxy.
     */
    private fun firstProxyOutbound(outbounds: JSONArray): JSONObject? {
        var i = 0
        while (i < outbounds.length()) {
            val ob = outbounds.optJSONObject(i)
            if (ob != null) {
                val protocol = ob.optString("protocol")
                val type = ob.optString("type")
                val tag = ob.optString("tag")
                // optString gives "" for absent fields, and "" is in none of the sets, so a
                // missing field never excludes an outbound.
                if (protocol !in XRAY_INFRA_PROTOCOLS &&
                    type !in SINGBOX_INFRA_TYPES &&
                    tag !in INFRA_TAGS
                ) {
                    return ob
                }
            }
            i++
        }
        return null
    }

    private fun endpointFromXrayOutbound(ob: JSONObject): Endpoint? {
        val settings = ob.optJSONObject("settings") ?: return null
        // Most protocols put the server inside `settings.vnext[0]`. Some (e.g. shadowsocks
        // multi-server) put it in `settings.servers[0]` instead - cover both.
        settings.optJSONArray("vnext")?.let { vnext ->
            val server = vnext.optJSONObject(0) ?: return@let
            // An empty address in vnext[0] ends the lookup with null, and `servers` is not
            // consulted.
            val host = server.optString("address").takeIf { it.isNotEmpty() } ?: return null
            val port = server.optInt("port", 0).takeIf { it > 0 }?.toString() ?: NO_PORT
            return normalize(host, port)
        }
        settings.optJSONArray("servers")?.let { servers ->
            val server = servers.optJSONObject(0) ?: return@let
            val host = server.optString("address").takeIf { it.isNotEmpty() } ?: return null
            val port = server.optInt("port", 0).takeIf { it > 0 }?.toString() ?: NO_PORT
            return normalize(host, port)
        }
        return null
    }

    private fun endpointFromSingboxOutbound(ob: JSONObject): Endpoint? {
        val host = ob.optString("server").takeIf { it.isNotEmpty() } ?: return null
        // `server_port` takes precedence over `port`. Zero or absent values count as missing.
        val port = ob.optInt("server_port", 0).takeIf { it > 0 }?.toString()
            ?: ob.optInt("port", 0).takeIf { it > 0 }?.toString()
        return normalize(host, port ?: NO_PORT)
    }

    // Normalization --------------------------------------------------------------------------

    const val NO_PORT = "\u0000no-port"

    /**
     * NO_PORT begins with a NUL character, so it cannot equal a port read from any format. A
     * missing port on both sides still matches.
     */
    private fun normalize(host: String, port: String): Endpoint? {
        val normalizedHost = normalizeHost(host)
        // A blank host gives no key rather than an empty-host key.
        if (normalizedHost.isEmpty()) return null
        return Endpoint(normalizedHost, port)
    }

    /**
     * Lowercase host; strip `[ ]` brackets so bare IPv6 (`::1`) and bracketed (`[::1]`) compare
     * equal; for any host containing `:` (raw or already-bracketed IPv6), re-bracket so the
     * comparison remains consistent with how the host is rendered back to a status string.
     */
    private fun normalizeHost(raw: String): String {
        val trimmed = raw.trim().lowercase()
        val unwrapped = trimmed.removePrefix("[").removeSuffix("]")
        // Both `[::1]` and `::1` become `[::1]`, and `Example.COM` becomes `example.com`.
        return if (':' in unwrapped) "[$unwrapped]" else unwrapped
    }

    /**
     * True if both contents are functionally identical once whitespace and formatting are stripped.
     * - For Mihomo blocks: post-trim string equality.
     * - For links: comparison of the `XrayLinkParser.canonicalize` forms.
     * - For JSON: parse and compare via `toString()`, which produces a compact form.
     */
    fun sameNormalizedForm(a: String, b: String): Boolean {
        // A side that cannot be normalized makes the result false, even when both sides fail.
        val normA = normalizedForm(a) ?: return false
        val normB = normalizedForm(b) ?: return false
        return normA == normB
    }

    private fun normalizedForm(raw: String): String? {
        val trimmed = raw.trim()
        return when {
            trimmed.startsWith("__mihomo__\n") -> trimmed.removePrefix("__mihomo__\n").trim()
            trimmed.startsWith("{") -> runCatching {
                val obj = JSONObject(trimmed)
                // A config with exactly one outbound is compared by that outbound alone; otherwise
                // the whole object is compared.
                val outbounds = obj.optJSONArray("outbounds")
                // A config holding a single outbound compares equal to that outbound pasted on its
                // own.
                val primaryOb = if (outbounds != null && outbounds.length() == 1) {
                    outbounds.getJSONObject(0)
                } else {
                    obj
                }
                primaryOb.toString()
            }.getOrNull()
            trimmed.startsWith("[") -> runCatching {
                val arr = JSONArray(trimmed)
                // A lone non-object element throws, which runCatching turns into null.
                if (arr.length() == 1) arr.getJSONObject(0).toString() else arr.toString()
            }.getOrNull()
            else -> XrayLinkParser.canonicalize(trimmed)
        }
    }
}
