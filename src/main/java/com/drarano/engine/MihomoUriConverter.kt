/*
 * Builds one mihomo proxy entry from a ProfileItem, picking the proxy type by configType. Each
 * branch runs through proxy, which writes the shared header lines and then the branch body on the
 * same line list. tls, transport and alpn return shared sub-blocks, and tls or transport return
 * null when the item cannot be expressed. A missing required field or a null sub-block yields null
 * instead of a partial entry.
 */
package com.drarano.engine

import com.drarano.dto.EConfigType
import com.drarano.dto.ProfileItem

/**
 * Renders a parsed share link as one mihomo `proxies:` item: lines at column 0, `name:` first,
 * nested options indented two spaces. Null when mihomo cannot carry the item.
 */
object MihomoUriConverter {

    fun toMihomoProxy(item: ProfileItem, name: String): String? {
        // This single check lets proxy read server and port with !!; a port of "443" passes, while
        // "abc" or null gives null.
        if (item.server.isNullOrBlank() || item.serverPort?.toIntOrNull() == null) return null
        return when (item.configType) {
            // proxy is inline, so every `?: return null` in a branch body returns null from
            // toMihomoProxy itself and discards the lines built so far.
            EConfigType.VLESS -> proxy(item, name, "vless") {
                add("uuid", item.password ?: return null)
                item.flow?.takeIf { it.isNotBlank() }?.let { add("flow", it) }
                addAll(tls(item, sniKey = "servername") ?: return null)
                addAll(transport(item) ?: return null)
            }
            EConfigType.VMESS -> proxy(item, name, "vmess") {
                add("uuid", item.password ?: return null)
                plain("alterId", "0")
                // alterId is fixed at 0 whatever the item holds, and a blank or missing method
                // becomes cipher auto.
                add("cipher", item.method?.takeIf { it.isNotBlank() } ?: "auto")
                addAll(tls(item, sniKey = "servername") ?: return null)
                addAll(transport(item) ?: return null)
            }
            EConfigType.TROJAN -> proxy(item, name, "trojan") {
                add("password", item.password ?: return null)
                item.sni?.takeIf { it.isNotBlank() }?.let { add("sni", it) }
                if (item.insecure == true) plain("skip-cert-verify", "true")
                item.fingerPrint?.takeIf { it.isNotBlank() }?.let { add("client-fingerprint", it) }
                alpn(item)?.let { add(it) }
                addAll(transport(item) ?: return null)
            }
            EConfigType.SHADOWSOCKS -> proxy(item, name, "ss") {
                add("cipher", item.method ?: return null)
                add("password", item.password ?: return null)
                plain("udp", "true")
            }
            EConfigType.HYSTERIA2 -> proxy(item, name, "hysteria2") {
                add("password", item.password ?: return null)
                item.sni?.takeIf { it.isNotBlank() }?.let { add("sni", it) }
                if (item.insecure == true) plain("skip-cert-verify", "true")
                item.obfsPassword?.takeIf { it.isNotBlank() }?.let {
                    add("obfs", "salamander")
                    add("obfs-password", it)
                }
                alpn(item)?.let { add(it) }
            }
            EConfigType.WIREGUARD -> proxy(item, name, "wireguard") {
                add("private-key", item.secretKey ?: return null)
                add("public-key", item.publicKey ?: return null)
                item.preSharedKey?.takeIf { it.isNotBlank() }?.let { add("pre-shared-key", it) }
                val addresses = item.localAddress.orEmpty().split(',').map { it.trim().substringBefore('/') }.filter { it.isNotEmpty() }
                addresses.firstOrNull { ':' !in it }?.let { add("ip", it) }
                addresses.firstOrNull { ':' in it }?.let { add("ipv6", it) }
                if (addresses.isEmpty()) return null
                // reserved is written only when it parses to exactly three integers: "1, 2, 3"
                // becomes [1, 2, 3], while "1,2" or "1,x,3" leave it out.
                item.reserved?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.takeIf { it.size == 3 }
                    ?.let { plain("reserved", it.joinToString(", ", "[", "]")) }
                item.mtu?.let { plain("mtu", it.toString()) }
                // allowed-ips always covers the full IPv4 and IPv6 range and is not read from the
                // item.
                plain("allowed-ips", "[\"0.0.0.0/0\", \"::/0\"]")
                plain("udp", "true")
            }
            EConfigType.TRUSTTUNNEL -> trustTunnelYaml(item, name)
        }
    }

    fun trustTunnelYaml(p: ProfileItem, name: String): String? {
        // The guard is repeated because this method is public and can be called without
        // toMihomoProxy's check.
        if (p.server.isNullOrBlank() || p.serverPort?.toIntOrNull() == null) return null
        return proxy(p, name, "trusttunnel") {
            add("username", p.username ?: return null)
            add("password", p.password ?: return null)
            p.sni?.takeIf { it.isNotBlank() }?.let { add("sni", it) }
            if (p.insecure == true) plain("skip-cert-verify", "true")
            if (p.quic) plain("quic", "true")
            plain("udp", "true")
        }
    }

    /**
     * These four lines always come first and in this order, so name leads the entry. Nested lines
     * carry their own two-space indent before the newline join.
     */
    private inline fun proxy(p: ProfileItem, name: String, type: String, body: MutableList<String>.() -> Unit): String {
        val lines = mutableListOf<String>()
        lines.add("name: ${quote(name)}")
        lines.add("type: $type")
        lines.add("server: ${quote(p.server!!)}")
        lines.add("port: ${p.serverPort!!.trim()}")
        lines.body()
        return lines.joinToString("\n")
    }

    /**
     * Writes the value as a quoted YAML string; one-argument add calls resolve to the list's own
     * add and insert the line unchanged.
     */
    private fun MutableList<String>.add(key: String, value: String) = add("$key: ${quote(value)}")

    /**
     * Leaves the value unquoted so it stays a YAML boolean, number or flow sequence, such as true,
     * 0 or [1, 2, 3].
     */
    private fun MutableList<String>.plain(key: String, value: String) = add("$key: $value")

    /** `tls` / REALITY lines of a vless or vmess item; null for a security mihomo lacks. */
    private fun tls(p: ProfileItem, sniKey: String): List<String>? = buildList {
        // No security gives an empty list, so nothing is added. Any value other than tls or
        // reality makes tls return null, and the calling branch then returns null.
        when (p.security) {
            null, "", "none" -> return@buildList
            "tls", "reality" -> plain("tls", "true")
            else -> return null
        }
        p.sni?.takeIf { it.isNotBlank() }?.let { add(sniKey, it) }
        if (p.insecure == true) plain("skip-cert-verify", "true")
        p.fingerPrint?.takeIf { it.isNotBlank() }?.let { add("client-fingerprint", it) }
        alpn(p)?.let { add(it) }
        // REALITY keeps tls: true and adds a nested reality-opts block; a missing public key makes
        // tls return null.
        if (p.security == "reality") {
            add("reality-opts:")
            add("  public-key: ${quote(p.publicKey ?: return null)}")
            p.shortId?.takeIf { it.isNotBlank() }?.let { add("  short-id: ${quote(it)}") }
        }
    }

    /**
     * "h2, http/1.1" gives alpn: ["h2", "http/1.1"]; a null, blank or all-empty list gives null,
     * so no line is added.
     */
    private fun alpn(p: ProfileItem): String? =
        p.alpn?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
            ?.joinToString(", ", "alpn: [", "]") { quote(it) }

    /** Transport lines; null for a transport mihomo does not carry (xhttp, kcp, quic). */
    private fun transport(p: ProfileItem): List<String>? = buildList {
        val host = p.host?.takeIf { it.isNotBlank() }
        val path = p.path?.takeIf { it.isNotBlank() }
        when (p.network ?: "tcp") {
            "tcp", "raw" -> if (p.headerType == "http") {
                plain("network", "http")
                add("http-opts:")
                path?.let { add("  path: [${quote(it)}]") }
                host?.let { add("  headers:"); add("    Host: [${quote(it)}]") }
            } else {
                plain("network", "tcp")
            }
            "ws", "httpupgrade" -> {
                // httpupgrade shares the ws block and differs only by the v2ray-http-upgrade flag
                // below; path defaults to "/".
                plain("network", "ws")
                add("ws-opts:")
                add("  path: ${quote(path ?: "/")}")
                host?.let { add("  headers:"); add("    Host: ${quote(it)}") }
                if (p.network == "httpupgrade") add("  v2ray-http-upgrade: true")
            }
            "grpc" -> {
                plain("network", "grpc")
                add("grpc-opts:")
                add("  grpc-service-name: ${quote(p.serviceName.orEmpty())}")
            }
            "h2", "http" -> {
                plain("network", "h2")
                add("h2-opts:")
                host?.let { add("  host: [${quote(it)}]") }
                add("  path: ${quote(path ?: "/")}")
            }
            else -> return null
        }
    }

    /**
     * Backslashes are escaped before quotes, because the reverse order would double each backslash
     * just added for a quote: a"b becomes "a\"b".
     */
    private fun quote(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
