package com.drarano.parsing

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import com.drarano.DiagLog
import com.drarano.db.Engine
import com.drarano.db.SettingsStore
import com.drarano.dnsresolve.AppFetch
import com.drarano.dto.EConfigType
import com.drarano.dto.ProfileItem
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parser for proxy share links, full Xray JSON configs, sing-box outbounds and
 * mihomo proxy entries, plus subscription fetching and classification.
 */
object XrayLinkParser {

    /**
     * Per-entry keep outcomes of a subscription parse.
     *
     *  - REJECTED:      unrecognized entry
     *  - PLACEHOLDER:   recognized entry carrying placeholder values
     *
     * Real, importable entries go to [SubscriptionParse.parsedReal] instead.
     */
    enum class KeepKind { REJECTED, PLACEHOLDER }

    /** One keep signal: the raw entry and whether it was rejected or a placeholder. */
    data class KeepSignal(val raw: String, val kind: KeepKind)

    /**
     * The outcome of parsing one subscription body: importable profiles ([parsedReal])
     * and the ordered per-entry keep signals ([keepSignals]).
     *
     * The PLACEHOLDER/REAL classification is applied to already-parsed profiles at one
     * place ([routeParsed]).
     */
    data class SubscriptionParse(
        val parsedReal: List<ProfileItem>,
        val keepSignals: List<KeepSignal> = emptyList(),
    )

    private const val TAG = "XrayLinkParser"
    private const val ZERO_UUID: String = "00000000-0000-0000-0000-000000000000"
    // Fallback token for anything outside [KNOWN_PROTOCOL_TOKENS].
    private const val OTHER_TOKEN: String = "other"

    /** Placeholder hosts that mark a profile as a non-real config slot. */
    private val PLACEHOLDER_HOSTS = setOf(
        "0.0.0.0", "", "localhost", "example.com", "example.org", "::", "::1",
    )

    /**
     * The closed set of type/scheme tokens allowed to appear in telemetry labels;
     * anything else is reported as [OTHER_TOKEN].
     */
    private val KNOWN_PROTOCOL_TOKENS: Set<String> = setOf(
        "vless", "vmess", "ss", "shadowsocks", "trojan", "hysteria2", "hy2",
        "wireguard", "wg", "trusttunnel", "tt",
        "freedom", "blackhole", "direct", "block", "dns",
        "selector", "urltest", "loadbalance",
    )

    // =============================================================
    //  ONE-PLACE URI NORMALIZATION
    // =============================================================

    /**
     * Normalize a URI-shaped line to its canonical form by dropping the `#` fragment
     * (the display name), so two links that differ only by name compare equal.
     * Other shapes are returned trimmed but otherwise verbatim.
     */
    fun canonicalize(rawContent: String): String {
        val trimmed = rawContent.trim()
        val fragmentCarrier = trimmed.startsWith("vless://") ||
            trimmed.startsWith("vmess://") ||
            trimmed.startsWith("ss://") ||
            trimmed.startsWith("trojan://") ||
            trimmed.startsWith("hysteria2://") ||
            trimmed.startsWith("hy2://") ||
            trimmed.startsWith("wireguard://") ||
            trimmed.startsWith("wg://") ||
            trimmed.startsWith("tt://")
        if (!fragmentCarrier) return trimmed
        val hash = trimmed.indexOf('#')
        return if (hash >= 0) trimmed.substring(0, hash) else trimmed
    }

    // =============================================================
    //  SINGLE LINK PARSING
    // =============================================================

    /** Parse a single share link or JSON config. Returns null on invalid input. */
    fun parse(link: String): ProfileItem? {
        return runCatching {
            parseInternal(link)
        }.getOrElse {
            // Log the matched scheme and the exception type only; the exception message
            // can echo the raw link, including its credentials.
            Log.w(TAG, "parse failed (scheme=${schemeLabel(link)}): ${it.javaClass.simpleName}")
            null
        }
    }

    /**
     * Silent variant for subscription parsing: any failure yields null without logging,
     * and the caller records the entry as rejected.
     */
    private fun parseForSubscription(link: String): ProfileItem? = runCatching {
        parseInternal(link, emitReject = false)
    }.getOrNull()

    private fun parseInternal(link: String, emitReject: Boolean = true): ProfileItem? {
        val trimmed = link.trim()
        return when {
            // lossless mihomo proxy entry
            trimmed.startsWith("__mihomo__\n") -> parseMihomoProxyEntry(trimmed.removePrefix("__mihomo__\n").lines(), emitReject)

            // native config JSON: full Xray config first, else a single sing-box outbound
            trimmed.startsWith("{") -> {
                parseXrayFullConfig(trimmed) ?: parseSingboxOutbound(org.json.JSONObject(trimmed))
            }

            trimmed.startsWith("vless://") -> parseVless(trimmed)
            trimmed.startsWith("vmess://") -> parseVmess(trimmed)
            trimmed.startsWith("ss://") -> parseShadowsocks(trimmed)
            trimmed.startsWith("trojan://") -> parseTrojan(trimmed)
            trimmed.startsWith("hysteria2://") -> parseHysteria2(trimmed)
            trimmed.startsWith("hy2://") -> parseHysteria2(trimmed.replaceFirst("hy2://", "hysteria2://"))
            trimmed.startsWith("wireguard://") -> parseWireguard(trimmed)
            trimmed.startsWith("wg://") -> parseWireguard(trimmed.replaceFirst("wg://", "wireguard://"))

            trimmed.startsWith("tt://") -> parseTrustTunnel(trimmed)

            else -> null
        }
    }

    /** Records an unrecognized subscription entry under a bounded label; no entry bytes are logged. */
    private fun emitSubscriptionReject(label: String) {
        DiagLog.info(
            "subscription.entry_unrecognized",
            "reason" to "SUBSCRIPTION_ENTRY_UNRECOGNIZED",
            "type" to label,
        )
    }

    /**
     * Gate an arbitrary subscription-derived type token down to the closed
     * [KNOWN_PROTOCOL_TOKENS] set; anything unrecognized collapses to [OTHER_TOKEN].
     */
    private fun publicToken(raw: String): String {
        val lower = raw.trim().trim('"', '\'').lowercase()
        return if (lower in KNOWN_PROTOCOL_TOKENS) lower else OTHER_TOKEN
    }

    /** Read the `type:` token of a captured mihomo proxy entry for a rejection label. */
    private fun mihomoEntryTypeLabel(lines: List<String>): String {
        for (l in lines) {
            val s = l.trimStart()
            if (s.startsWith("- ")) continue
            val colon = s.indexOf(':')
            if (colon < 0) continue
            val key = s.substring(0, colon).trim().lowercase().replace('-', '_')
            if (key == "type") return publicToken(s.substring(colon + 1))
        }
        return OTHER_TOKEN
    }

    /**
     * Bounded scheme label for logs: only a known scheme token plus `://` is ever
     * emitted; anything else collapses to a fixed format token (`json`, `json-array`,
     * `other`) or the `__mihomo__` marker.
     */
    private fun schemeLabel(link: String): String {
        val trimmed = link.trim()
        val sepIdx = trimmed.indexOf("://")
        // only a known scheme token followed by the separator is echoed
        if (sepIdx in 1..12) {
            val scheme = trimmed.substring(0, sepIdx)
            val lower = scheme.lowercase()
            return if (lower in KNOWN_PROTOCOL_TOKENS) "$lower://" else OTHER_TOKEN
        }
        return when {
            trimmed.startsWith("__mihomo__") -> "__mihomo__"
            trimmed.startsWith("{") -> "json"
            trimmed.startsWith("[") -> "json-array"
            else -> OTHER_TOKEN
        }
    }

    /** Decode a TrustTunnel share URI into a profile; decode failures are thrown. */
    private fun parseTrustTunnel(uri: String): ProfileItem {
        val decoded = TrustTunnelDeepLink.decode(uri).getOrThrow()
        return ProfileItem.create(EConfigType.TRUSTTUNNEL).apply {
            rawUri = uri
            server = decoded.server
            serverPort = decoded.port.toString()
            username = decoded.username
            password = decoded.password
            // `sni=` overrides when set, otherwise the TLS hostname.
            sni = decoded.customSni ?: decoded.hostname
            nameCertVerify = decoded.hostname
            quic = decoded.quic
            insecure = decoded.skipVerification
            multiAddressTruncated = decoded.multiAddressTruncated
            // the hostname is the display fallback for a missing or blank name
            remarks = decoded.name?.takeIf { it.isNotBlank() } ?: decoded.hostname
        }
    }

    // =============================================================
    //  SUBSCRIPTION FETCHING
    // =============================================================

    /**
     * Device identity sent as extra headers on subscription requests.
     * [from] builds it from the install's device id and the OS release/model.
     */
    data class DeviceHeaders(
        val hwid: String,
        val deviceOs: String,
        val versionOs: String,
        val deviceModel: String,
    ) {
        companion object {
            fun from(ctx: Context): DeviceHeaders = DeviceHeaders(
                hwid = SettingsStore.deviceId(ctx),
                deviceOs = "Android",
                versionOs = Build.VERSION.RELEASE.orEmpty().take(32),
                deviceModel = (Build.MANUFACTURER + " " + Build.MODEL).trim().take(64),
            )
        }
    }

    /**
     * Subscription fetch result.
     *
     * @property parse classified per-entry outcome of the fetched body.
     */
    data class SubscriptionFetchResult(
        val parse: SubscriptionParse,
        val expiresAtSec: Long? = null,
        /** Label (remarks) of the first named placeholder entry, when placeholders were found. */
        val placeholderReason: String? = null,
    ) {
        /** Importable profiles. */
        val parsedReal: List<ProfileItem> get() = parse.parsedReal
        /** Per-entry keep outcomes. */
        val keepSignals: List<KeepSignal> get() = parse.keepSignals
    }

    /** One UA attempt's raw response (failures propagate from [fetchRaw]). */
    private data class RawFetch(val body: String, val expiresAtSec: Long?)

    /** Fetch the body with the given UA and extract the expiry best-effort. */
    private suspend fun fetchRaw(
        url: String,
        ua: String,
        device: DeviceHeaders? = null,
        fetch: AppFetch,
    ): RawFetch {
        val host = runCatching { java.net.URI(url).host }.getOrNull().orEmpty().ifEmpty { "" }
        val resp = fetch.get(
            url, identification = ua.ifEmpty { null },
            carried = deviceCarried(device),
            connectTimeoutMs = 15000, readTimeoutMs = 15000,
        )
        DiagLog.info("subscription.fetch", "host" to host, "status" to resp.status, "ua" to ua)
        if (resp.status != 200) throw IOException("HTTP ${resp.status}")
        // Expiry comes from the `Subscription-Userinfo` header; without it, a second
        // request to the same URL may return it in a JSON body.
        val expiresAtSec = parseExpireFromUserinfo(resp.header("Subscription-Userinfo"))
            ?: fetchExpiryFromHtmlAccept(url, ua, device, fetch)
        return RawFetch(resp.text, expiresAtSec)
    }

    /** The device headers to send; empty when no [device] is supplied. */
    private fun deviceCarried(device: DeviceHeaders?): List<Pair<String, String>> {
        if (device == null) return emptyList()
        return buildList(4) {
            if (device.hwid.isNotEmpty()) add("x-hwid" to device.hwid)
            if (device.deviceOs.isNotEmpty()) add("x-device-os" to device.deviceOs)
            if (device.versionOs.isNotEmpty()) add("x-ver-os" to device.versionOs)
            if (device.deviceModel.isNotEmpty()) add("x-device-model" to device.deviceModel)
        }
    }

    /** Expiry fallback: re-request with `Accept: text/html` and read an expiry field from a
     *  JSON answer. Best-effort; any failure yields null. */
    private suspend fun fetchExpiryFromHtmlAccept(
        url: String, ua: String, device: DeviceHeaders?,
        fetch: AppFetch,
    ): Long? = runCatching {
        val resp = fetch.get(
            url, identification = ua.ifEmpty { null }, formatPreference = "text/html",
            carried = deviceCarried(device),
            connectTimeoutMs = 8000, readTimeoutMs = 8000,
        )
        if (resp.status == 200) {
            val ct = resp.header("Content-Type").orEmpty().lowercase()
            if (ct.contains("json")) {
                val body = resp.text
                if (body.trimStart().startsWith("{")) {
                    findFirstExpiryField(org.json.JSONObject(body))?.let { parseExpiryValue(it) }
                } else null
            } else null
        } else null
    }.getOrNull()

    /** Locate the first expiry field in a JSON tree, accepting any of
     *  `expiresAt | expires_at | expire_at | expires | expire` (case-insensitive) at any
     *  nesting depth. Depth-first. */
    private fun findFirstExpiryField(node: Any?): String? = when (node) {
        is org.json.JSONObject -> {
            val names = listOf("expiresAt", "expires_at", "expire_at", "expires", "expire")
            val hit = node.keys().asSequence().firstOrNull { k -> names.any { k.equals(it, ignoreCase = true) } }
            if (hit != null) {
                node.opt(hit)?.toString()
            } else {
                node.keys().asSequence().firstNotNullOfOrNull { findFirstExpiryField(node.opt(it)) }
            }
        }
        is org.json.JSONArray ->
            (0 until node.length()).firstNotNullOfOrNull { findFirstExpiryField(node.opt(it)) }
        else -> null
    }

    /** Parse an expiry value as epoch seconds (milliseconds are scaled down) or a date string. */
    private fun parseExpiryValue(raw: String): Long? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        s.toLongOrNull()?.let { n ->
            if (n <= 0L) return null
            // values this large are epoch milliseconds
            return if (n >= 100000000000L) n / 1000 else n
        }
        val patterns = listOf("", "", "", "")
        val utc = TimeZone.getTimeZone("UTC")
        for (pattern in patterns) {
            val format = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply { timeZone = utc }
            }.getOrNull() ?: continue
            val date = runCatching { format.parse(s) }.getOrNull() ?: continue
            val secs = date.time / 1000
            return if (secs > 0L) secs else null
        }
        return null
    }

    /**
     * `Subscription-Userinfo` expire-attribute parser. The first `expire=` attribute
     * decides; null when it is malformed or non-positive.
     */
    private fun parseExpireFromUserinfo(header: String?): Long? {
        if (header.isNullOrBlank()) return null
        // upload/download/total are traffic meters, not expiry — ignored.
        for (attr in header.split(';')) {
            val kv = attr.trim()
            if (!kv.startsWith("expire=", ignoreCase = true)) continue
            return kv.substringAfter('=').trim().toLongOrNull()?.takeIf { it > 0 }
        }
        return null
    }

    /**
     * True when [p] is a placeholder slot rather than a real node: its address is empty or
     * a known placeholder host, its port is missing / `0` / `1`, or it carries no password
     * (for WireGuard, no private key).
     */
    private fun isPlaceholderProfile(p: ProfileItem): Boolean {
        val addr = p.server?.trim()?.lowercase().orEmpty()
        when {
            addr.isEmpty() -> return true
            addr in PLACEHOLDER_HOSTS -> return true
        }
        val port = p.serverPort?.trim().orEmpty()
        when {
            port.isEmpty() -> return true
            port == "0" -> return true
            port == "1" -> return true
        }
        // a recognized entry without a credential is a placeholder
        val credential = if (p.configType == EConfigType.WIREGUARD) p.secretKey else p.password
        if (credential.isNullOrBlank()) return true
        return false
    }

    /**
     * Route a parsed profile: a placeholder slot becomes a PLACEHOLDER keep signal,
     * a real node goes to the real list.
     */
    private fun routeParsed(
        p: ProfileItem,
        real: MutableList<ProfileItem>,
        keep: MutableList<KeepSignal>,
    ) {
        if (isPlaceholderProfile(p)) {
            keep.add(KeepSignal(p.rawUri, KeepKind.PLACEHOLDER))
        } else {
            real.add(p)
        }
    }

    /**
     * Returns the trimmed remarks of the first PLACEHOLDER entry that carries non-blank
     * remarks, else null.
     */
    private fun placeholderReasonFrom(parse: SubscriptionParse): String? {
        val placeholders = parse.keepSignals.filter { it.kind == KeepKind.PLACEHOLDER }
        if (placeholders.isEmpty()) return null
        return placeholders.firstNotNullOfOrNull { entry ->
            parseForSubscription(entry.raw)?.remarks?.takeIf { it.isNotBlank() }?.trim()
        }
    }

    /**
     * Fetch and parse a subscription. A specific [engine] fetches once with that engine's
     * user agent and parses through its format parser ([parseAsXray] / [parseAsSingbox] /
     * [parseAsMihomo]). [Engine.AUTO] tries each user agent / parser pair in turn and
     * returns the first attempt that yields real profiles; otherwise it returns the keep
     * signals collected from all attempts. [device] supplies the device headers.
     */
    suspend fun fetchSubscription(
        url: String,
        engine: Engine = Engine.AUTO,
        device: DeviceHeaders? = null,
        fetch: AppFetch,
    ): SubscriptionFetchResult {
        when (engine) {
            Engine.XRAY -> {
                val raw = fetchRaw(url, "", device, fetch)
                val p = parseAsXray(raw.body)
                return SubscriptionFetchResult(p, raw.expiresAtSec, placeholderReason = placeholderReasonFrom(p))
            }
            Engine.SINGBOX -> {
                val raw = fetchRaw(url, "singbox", device, fetch)
                val p = parseAsSingbox(raw.body)
                return SubscriptionFetchResult(p, raw.expiresAtSec, placeholderReason = placeholderReasonFrom(p))
            }
            Engine.MIHOMO -> {
                val raw = fetchRaw(url, "Mihomo", device, fetch)
                val p = parseAsMihomo(raw.body)
                return SubscriptionFetchResult(p, raw.expiresAtSec, placeholderReason = placeholderReasonFrom(p))
            }
            Engine.AUTO -> Unit  // fall through to the sweep below
        }
        val uas = listOf("", "singbox", "Mihomo", "")
        val parsers: List<(String) -> SubscriptionParse> =
            listOf(::parseAsXray, ::parseAsSingbox, ::parseAsMihomo, ::parseAsGeneric)
        val keepSignals = mutableListOf<KeepSignal>()
        var placeholderReason: String? = null
        for ((ua, parser) in uas.zip(parsers)) {
            val raw = runCatching { fetchRaw(url, ua, device, fetch) }
                .onFailure { Log.w(TAG, "fetchSubscription attempt ua=$ua failed: ${it.message}") }
                .getOrNull() ?: continue
            val p = runCatching { parser(raw.body) }.getOrNull()
            // First attempt that yields REAL profiles wins.
            if (p != null && p.parsedReal.isNotEmpty()) {
                return SubscriptionFetchResult(p, raw.expiresAtSec)
            }
            val signals = p?.keepSignals ?: emptyList()
            keepSignals += signals
            val placeholders = signals.filter { it.kind == KeepKind.PLACEHOLDER }
            if (placeholders.isNotEmpty()) {
                if (placeholderReason == null) placeholderReason = placeholderReasonFrom(p!!)
                DiagLog.info(
                    "subscription.placeholder_only",
                    "ua" to ua,
                    "count" to placeholders.size,
                    "reason" to (placeholderReason ?: ""),
                )
            }
        }
        return SubscriptionFetchResult(
            parse = SubscriptionParse(emptyList(), keepSignals),
            expiresAtSec = null,
            placeholderReason = placeholderReason,
        )
    }

    /**
     * Parse an XRAY-engine body. A JSON object with outbounds goes through
     * [parseXrayRootObject], a JSON array through [parseXrayJsonArray]; everything else
     * uses the generic line-by-line parser.
     */
    internal fun parseAsXray(raw: String): SubscriptionParse {
        val trimmed = raw.trim()
        if (trimmed.startsWith("{") && jsonObjectHasOutbounds(trimmed)) {
            return runCatching { parseXrayRootObject(trimmed) }.getOrNull() ?: SubscriptionParse(emptyList())
        }
        // a top-level array body holds one full config per element; handled before the
        // line parser, which would read the whole JSON as one line.
        if (trimmed.startsWith("[") && isJsonArray(trimmed)) {
            return runCatching { parseXrayJsonArray(trimmed) }.getOrNull() ?: SubscriptionParse(emptyList())
        }
        return parseAsGeneric(raw)
    }

    /** Parse a SINGBOX-engine body; JSON objects with an outbounds list route to the singbox parser. */
    internal fun parseAsSingbox(raw: String): SubscriptionParse {
        val trimmed = raw.trim()
        if (trimmed.startsWith("{") && jsonObjectHasOutbounds(trimmed)) {
            return runCatching { parseSingboxRootObject(trimmed) }.getOrNull() ?: SubscriptionParse(emptyList())
        }
        return parseAsGeneric(raw)
    }

    /** Parse a MIHOMO-engine body; a line equal to `proxies:` routes to the YAML parser. */
    internal fun parseAsMihomo(raw: String): SubscriptionParse {
        if (raw.lineSequence().any { it.trimEnd() == "proxies:" }) {
            return runCatching { parseMihomoYaml(raw) }.getOrNull() ?: SubscriptionParse(emptyList())
        }
        return parseAsGeneric(raw)
    }

    /** True when the body parses as a JSON object with an `outbounds` field. */
    private fun jsonObjectHasOutbounds(raw: String): Boolean = runCatching {
        org.json.JSONObject(raw).has("outbounds")
    }.getOrDefault(false)

    /** True when the body parses as a top-level JSON array. */
    private fun isJsonArray(raw: String): Boolean = runCatching {
        org.json.JSONArray(raw)
        true
    }.getOrDefault(false)

    /**
     * Generic fallback parser. When the entire body is base64, decode it first; then
     * treat it as a line-delimited URI list.
     */
    internal fun parseAsGeneric(raw: String): SubscriptionParse {
        val decoded = tryBase64Decode(raw) ?: raw
        val real = mutableListOf<ProfileItem>()
        val keepList = mutableListOf<KeepSignal>()
        decoded.lines().forEach { line ->
            val l = line.trim()
            if (l.isEmpty() || l.startsWith("#") || l.startsWith("//")) return@forEach
            parseForSubscription(l)?.also { routeParsed(it, real, keepList) }
                ?: run { emitSubscriptionReject(schemeLabel(l)); keepList.add(KeepSignal(l, KeepKind.REJECTED)) }
        }
        return SubscriptionParse(real, keepList)
    }

    /**
     * Top-level JSON array body, one full Xray config object per element. Each element
     * is parsed with [parseXrayFullConfig]; non-object or unparsable elements are
     * recorded as REJECTED without aborting their siblings.
     */
    private fun parseXrayJsonArray(jsonText: String): SubscriptionParse {
        val arr = org.json.JSONArray(jsonText)
        val real = mutableListOf<ProfileItem>()
        val keep = mutableListOf<KeepSignal>()
        for (i in 0 until arr.length()) {
            // a non-object element is rejected on its own
            val obj = runCatching { arr.getJSONObject(i) }.getOrNull()
            if (obj == null) { emitSubscriptionReject("xray"); keep.add(KeepSignal(arr.opt(i)?.toString().orEmpty(), KeepKind.REJECTED)); continue }
            val objText = obj.toString()
            // a member whose parse fails is rejected rather than aborting the array
            val profile = runCatching { parseXrayFullConfig(objText) }.getOrNull()
            if (profile != null) routeParsed(profile, real, keep) else { emitSubscriptionReject("xray"); keep.add(KeepSignal(objText, KeepKind.REJECTED)) }
        }
        return SubscriptionParse(real, keep)
    }

    /**
     * Parse an XRAY-format subscription whose body is a single Xray config object.
     * Each usable outbound (skipping `freedom` / `blackhole` / `direct` / `block`) is
     * wrapped in a minimal config and parsed; malformed or unparsable outbounds are
     * recorded as REJECTED and the loop continues.
     */
    private fun parseXrayRootObject(jsonText: String): SubscriptionParse {
        val root = org.json.JSONObject(jsonText)
        val array = root.optJSONArray("outbounds") ?: return SubscriptionParse(emptyList())
        val defaultRemark = root.optString("remarks", "")
        val real = mutableListOf<ProfileItem>()
        val keep = mutableListOf<KeepSignal>()
        for (i in 0 until array.length()) {
            val ob = array.optJSONObject(i) ?: run {
                // malformed element → REJECTED, continue
                emitSubscriptionReject("xray")
                keep.add(KeepSignal(array.opt(i)?.toString().orEmpty(), KeepKind.REJECTED))
                continue
            }
            val proto = ob.optString("protocol")
            val tag = ob.optString("tag")

            // built-in non-proxy outbounds are skipped
            if (proto == "freedom" || proto == "blackhole" || tag == "direct" || tag == "block") continue

            val remarks = ob.optString("remarks").takeIf { it.isNotEmpty() }
                ?: tag.takeIf { it.isNotEmpty() }
                ?: defaultRemark

            // Wrap single outbound in a minimal full-config JSON so parseXrayFullConfig handles it.
            val wrapperJson = JSONObject().apply {
                if (remarks.isNotEmpty()) put("remarks", remarks)
                put("outbounds", JSONArray().put(ob))
            }.toString()

            val profile = runCatching { parseXrayFullConfig(wrapperJson) }.getOrNull()
            if (profile != null) {
                routeParsed(profile, real, keep)
            } else {
                // label carries only the protocol token gated to the known set
                emitSubscriptionReject("xray:${publicToken(proto)}")
                keep.add(KeepSignal(wrapperJson, KeepKind.REJECTED))
            }
        }
        return SubscriptionParse(real, keep)
    }

    /**
     * Parse a full Xray JSON config and extract the first usable proxy outbound.
     * The resulting ProfileItem stores the inbound-stripped config JSON as rawUri
     * so it can be passed directly to the core without lossy reconstruction.
     */
    fun parseXrayFullConfig(jsonText: String): ProfileItem? {
        val root = org.json.JSONObject(jsonText)
        val outboundsArray = root.optJSONArray("outbounds") ?: return null

        var outbound: org.json.JSONObject? = null
        for (i in 0 until outboundsArray.length()) {
            val ob = outboundsArray.getJSONObject(i)
            val protocol = ob.optString("protocol")
            val tag = ob.optString("tag")
            if (protocol != "freedom" && protocol != "blackhole" &&
                tag != "direct" && tag != "block"
            ) {
                outbound = ob
                break
            }
        }
        outbound ?: return null

        val remarks = root.optString("remarks", "")
        val protocol = outbound.optString("protocol")
        val streamSettings = outbound.optJSONObject("streamSettings")

        // Store the full config JSON minus the inbounds section.
        val rawConfigJson = JSONObject().apply {
            for (key in root.keys()) {
                if (key == "inbounds") continue
                put(key, root.get(key))
            }
            if (remarks.isNotEmpty()) put("remarks", remarks)
        }.toString()

        return when (protocol) {
            "vless" -> parseVlessFromXray(outbound, streamSettings, remarks, rawConfigJson)
            "vmess" -> parseVmessFromXray(outbound, streamSettings, remarks, rawConfigJson)
            "shadowsocks" -> parseShadowsocksFromXray(outbound, remarks, rawConfigJson)
            "trojan" -> parseTrojanFromXray(outbound, streamSettings, remarks, rawConfigJson)
            else -> null
        }
    }

    // =============================================================
    //  XRAY CONFIG EXTRACTORS
    // =============================================================

    private fun parseVlessFromXray(
        ob: org.json.JSONObject, stream: org.json.JSONObject?,
        remarks: String, raw: String,
    ): ProfileItem {
        val profile = ProfileItem.create(EConfigType.VLESS)
        profile.rawUri = raw
        profile.nativeXrayJson = true
        profile.remarks = remarks

        val settings = ob.optJSONObject("settings")
        val vnext = settings?.optJSONArray("vnext")?.optJSONObject(0)
        profile.server = vnext?.optString("address")
        profile.serverPort = vnext?.optInt("port", 0)?.takeIf { it > 0 }?.toString()

        val user = vnext?.optJSONArray("users")?.optJSONObject(0)
        profile.password = user?.optString("id")
        profile.flow = user?.optString("flow")?.takeIf { it.isNotEmpty() }
        profile.method = user?.optString("encryption") ?: "none"

        applyStreamSettings(profile, stream)
        return profile
    }

    private fun parseVmessFromXray(
        ob: org.json.JSONObject, stream: org.json.JSONObject?,
        remarks: String, raw: String,
    ): ProfileItem {
        val profile = ProfileItem.create(EConfigType.VMESS)
        profile.rawUri = raw
        profile.nativeXrayJson = true
        profile.remarks = remarks

        val settings = ob.optJSONObject("settings")
        val vnext = settings?.optJSONArray("vnext")?.optJSONObject(0)
        profile.server = vnext?.optString("address")
        profile.serverPort = vnext?.optInt("port", 0)?.takeIf { it > 0 }?.toString()

        val user = vnext?.optJSONArray("users")?.optJSONObject(0)
        profile.password = user?.optString("id")
        profile.method = user?.optString("security") ?: "auto"

        applyStreamSettings(profile, stream)
        return profile
    }

    private fun parseShadowsocksFromXray(
        ob: org.json.JSONObject, remarks: String, raw: String,
    ): ProfileItem {
        val profile = ProfileItem.create(EConfigType.SHADOWSOCKS)
        profile.rawUri = raw
        profile.nativeXrayJson = true
        profile.remarks = remarks

        val settings = ob.optJSONObject("settings")
        val server = settings?.optJSONArray("servers")?.optJSONObject(0)
        profile.server = server?.optString("address")
        profile.serverPort = server?.optInt("port", 0)?.takeIf { it > 0 }?.toString()
        profile.method = server?.optString("method") ?: "aes-256-gcm"
        profile.password = server?.optString("password")
        return profile
    }

    private fun parseTrojanFromXray(
        ob: org.json.JSONObject, stream: org.json.JSONObject?,
        remarks: String, raw: String,
    ): ProfileItem {
        val profile = ProfileItem.create(EConfigType.TROJAN)
        profile.rawUri = raw
        profile.nativeXrayJson = true
        profile.remarks = remarks

        val settings = ob.optJSONObject("settings")
        val server = settings?.optJSONArray("servers")?.optJSONObject(0)
        profile.server = server?.optString("address")
        profile.serverPort = server?.optInt("port", 0)?.takeIf { it > 0 }?.toString()
        profile.password = server?.optString("password")

        applyStreamSettings(profile, stream)
        return profile
    }

    /** Apply transport + TLS/REALITY settings from an Xray `streamSettings` block to [profile]. */
    private fun applyStreamSettings(profile: ProfileItem, stream: org.json.JSONObject?) {
        if (stream == null) return
        profile.network = stream.optString("network", "tcp").ifEmpty { "tcp" }
        profile.security = when (val s = stream.optString("security")) {
            "tls", "reality" -> s
            else -> null // includes "none", "" — both mean no TLS
        }

        // REALITY / TLS sub-block
        if (profile.security == "reality") {
            val rs = stream.optJSONObject("realitySettings")
            profile.sni = rs?.optString("serverName")
            profile.fingerPrint = rs?.optString("fingerprint")
            profile.publicKey = rs?.optString("publicKey")
            profile.shortId = rs?.optString("shortId")
            profile.spiderX = rs?.optString("spiderX")
        } else if (profile.security == "tls") {
            val tls = stream.optJSONObject("tlsSettings")
            profile.sni = tls?.optString("serverName")
            profile.fingerPrint = tls?.optString("fingerprint")
            tls?.optJSONArray("alpn")?.let { arr ->
                if (arr.length() > 0) {
                    profile.alpn = (0 until arr.length()).joinToString(",") { arr.optString(it) }
                }
            }
            profile.insecure = tls?.optBoolean("allowInsecure", false) ?: false
        }

        // Transport sub-blocks
        when (profile.network) {
            "ws" -> {
                val ws = stream.optJSONObject("wsSettings")
                profile.path = ws?.optString("path")?.takeIf { it.isNotEmpty() }
                profile.host = ws?.optJSONObject("headers")?.optString("Host")
            }
            "grpc" -> {
                val gs = stream.optJSONObject("grpcSettings")
                profile.serviceName = gs?.optString("serviceName")
                profile.mode = if (gs?.optBoolean("multiMode", false) == true) "multi" else ""
            }
            "xhttp" -> {
                val xs = stream.optJSONObject("xhttpSettings")
                profile.path = xs?.optString("path")?.takeIf { it.isNotEmpty() }
                // host may be a JSON array; its first element is used then
                val hostVal = xs?.optString("host")
                profile.host = hostVal?.runCatching {
                    org.json.JSONArray(this).getString(0)
                }?.getOrElse { hostVal }
                profile.mode = xs?.optString("mode")?.takeIf { it.isNotEmpty() }
            }
            "tcp" -> {
                val tcp = stream.optJSONObject("tcpSettings")
                val header = tcp?.optJSONObject("header")
                if (header?.optString("type") == "http") {
                    profile.headerType = "http"
                    val req = header.optJSONObject("request")
                    req?.optJSONArray("path")?.let { arr ->
                        if (arr.length() > 0) profile.path = arr.getString(0)
                    }
                    req?.optJSONObject("headers")?.optJSONArray("Host")?.let { arr ->
                        if (arr.length() > 0) profile.host = arr.getString(0)
                    }
                }
            }
            "kcp" -> {
                // the whole kcpSettings block is kept verbatim alongside the typed fields
                val kcp = stream.optJSONObject("kcpSettings")
                if (kcp != null) profile.rawKcpSettings = kcp.toString()
                profile.headerType = kcp?.optJSONObject("header")?.optString("type")
                profile.seed = kcp?.optString("seed")?.takeIf { it.isNotEmpty() }
            }
        }

        // finalmask is captured verbatim.
        stream.optJSONObject("finalmask")?.let { profile.rawFinalmask = it.toString() }
    }

    // =============================================================
    //  NATIVE SHARE-LINK PARSERS
    // =============================================================

    private fun parseVless(uri: String): ProfileItem {
        val profile = ProfileItem.create(EConfigType.VLESS)
        profile.rawUri = uri

        val fixedUri = fixUrl(stripFragment(uri))
        val parsed = URI(fixedUri)
        val params = parseQuery(parsed.rawQuery)

        profile.remarks = extractRemark(uri, params)
        profile.server = parsed.host?.removeSurrounding("[", "]")
        profile.serverPort = parsed.port.takeIf { it > 0 }?.toString()
        profile.password = parsed.userInfo

        profile.network = params["type"] ?: "tcp"
        profile.security = when (val s = params["security"]) {
            "tls", "reality" -> s
            else -> null // none or unset = no TLS
        }
        profile.sni = params["sni"]
        profile.alpn = params["alpn"]
        profile.fingerPrint = params["fp"]
        profile.publicKey = params["pbk"]
        profile.shortId = params["sid"]
        profile.spiderX = params["spx"]
        profile.flow = params["flow"]
        profile.insecure = params["allowInsecure"] == "1" || params["insecure"] == "1"
        profile.method = params["encryption"] ?: "none"

        applyTransport(profile, params)

        // finalmask query parameter: percent-encoded JSON.
        params["fm"]?.takeIf { it.isNotEmpty() }?.let {
            runCatching { profile.rawFinalmask = java.net.URLDecoder.decode(it, "UTF-8") }
        }

        return profile
    }

    private fun parseVmess(uri: String): ProfileItem {
        val profile = ProfileItem.create(EConfigType.VMESS)
        profile.rawUri = uri

        val base64 = uri.removePrefix("vmess://").trim()
        val normalized = base64.replace('-', '+').replace('_', '/')
        val decoded = String(Base64.decode(normalized, Base64.DEFAULT), Charsets.UTF_8)
        val json = JSONObject(decoded)

        profile.remarks = json.optString("ps", "VMess")
        profile.server = json.optString("add")
        profile.serverPort = json.optString("port")
        profile.password = json.optString("id")
        profile.method = json.optString("scy").ifEmpty { "auto" }
        val net = json.optString("net", "tcp")
        profile.network = net
        profile.headerType = json.optString("type")
        profile.host = json.optString("host")
        profile.path = json.optString("path")

        if (net == "kcp") {
            profile.seed = json.optString("path")
        } else if (net == "grpc") {
            profile.mode = json.optString("type")
            profile.serviceName = json.optString("path")
            profile.authority = json.optString("host")
        }

        val tls = json.optString("tls")
        profile.security = when (tls) {
            "tls", "reality" -> tls
            else -> null // none = no TLS
        }
        profile.sni = json.optString("sni")
        profile.fingerPrint = json.optString("fp")
        profile.alpn = json.optString("alpn")
        val allowInsecure = json.optString("allowInsecure")
        profile.insecure = allowInsecure == "1" || allowInsecure == "true"

        return profile
    }

    private fun parseShadowsocks(uri: String): ProfileItem {
        val profile = ProfileItem.create(EConfigType.SHADOWSOCKS)
        profile.rawUri = uri
        // SIP002 first, then the legacy base64 form
        return parseSip002(uri, profile) ?: parseLegacySS(uri, profile) ?: profile
    }

    private fun parseSip002(uri: String, profile: ProfileItem): ProfileItem? {
        val fixedUri = fixUrl(stripFragment(uri))
        val parsed = runCatching { URI(fixedUri) }.getOrElse { return null }
        if (parsed.host.isNullOrEmpty() || parsed.port <= 0) return null

        profile.remarks = extractRemark(uri)
        profile.server = parsed.host?.removeSurrounding("[", "]")
        profile.serverPort = parsed.port.toString()

        var userInfo = parsed.userInfo ?: return null
        if (!userInfo.contains(':')) {
            userInfo = String(Base64.decode(userInfo.replace('-', '+').replace('_', '/'), Base64.DEFAULT), Charsets.UTF_8)
        }
        val colonIdx = userInfo.indexOf(':')
        if (colonIdx < 0) return null
        profile.method = userInfo.substring(0, colonIdx)
        profile.password = userInfo.substring(colonIdx + 1)
        return profile
    }

    private fun parseLegacySS(uri: String, profile: ProfileItem): ProfileItem? {
        val stripped = uri.removePrefix("ss://")
        var mainPart = stripped
        val hashIdx = stripped.indexOf('#')
        if (hashIdx > 0) {
            mainPart = stripped.substring(0, hashIdx)
            profile.remarks = java.net.URLDecoder.decode(
                stripped.substring(hashIdx + 1), "UTF-8"
            )
        }

        val atIdx = mainPart.lastIndexOf('@')
        if (atIdx <= 0) return null

        val encoded = mainPart.substring(0, atIdx)
        val serverPart = mainPart.substring(atIdx + 1)

        val decoded = String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8)
        val colonIdx = decoded.indexOf(':')
        if (colonIdx < 0) return null

        profile.method = decoded.substring(0, colonIdx)
        profile.password = decoded.substring(colonIdx + 1)

        val lastColon = serverPart.lastIndexOf(':')
        if (lastColon < 0) return null
        profile.server = serverPart.substring(0, lastColon)
        profile.serverPort = serverPart.substring(lastColon + 1)

        return profile
    }

    private fun parseTrojan(uri: String): ProfileItem {
        val profile = ProfileItem.create(EConfigType.TROJAN)
        profile.rawUri = uri

        val fixedUri = fixUrl(stripFragment(uri))
        val parsed = URI(fixedUri)

        profile.server = parsed.host?.removeSurrounding("[", "]")
        profile.serverPort = parsed.port.takeIf { it > 0 }?.toString()
        profile.password = parsed.userInfo

        val rawQuery = parsed.rawQuery
        if (rawQuery.isNullOrEmpty()) {
            profile.remarks = extractRemark(uri)
            profile.network = "tcp"
            profile.security = "tls"
        } else {
            val params = parseQuery(rawQuery)
            profile.remarks = extractRemark(uri, params)
            profile.security = params["security"] ?: "tls"
            profile.sni = params["sni"]
            profile.alpn = params["alpn"]
            profile.fingerPrint = params["fp"]
            profile.flow = params["flow"]
            profile.insecure = params["allowInsecure"] == "1" || params["insecure"] == "1"
            applyTransport(profile, params)
        }

        return profile
    }

    private fun parseHysteria2(uri: String): ProfileItem {
        val profile = ProfileItem.create(EConfigType.HYSTERIA2)
        profile.rawUri = uri

        val fixedUri = fixUrl(stripFragment(uri))
        val parsed = URI(fixedUri)
        val params = if (!parsed.rawQuery.isNullOrEmpty()) {
            parseQuery(parsed.rawQuery)
        } else {
            emptyMap()
        }

        profile.remarks = extractRemark(uri, params)
        profile.server = parsed.host?.removeSurrounding("[", "]")
        profile.serverPort = parsed.port.takeIf { it > 0 }?.toString()
        profile.password = parsed.userInfo
        profile.security = "tls"
        profile.network = "hysteria"

        profile.sni = params["sni"]
        profile.alpn = params["alpn"]
        profile.insecure = params["insecure"] == "1" || params["allowInsecure"] == "1"
        profile.obfsPassword = params["obfs-password"]

        return profile
    }

    private fun parseWireguard(uri: String): ProfileItem {
        val profile = ProfileItem.create(EConfigType.WIREGUARD)
        profile.rawUri = uri

        val fixedUri = fixUrl(stripFragment(uri))
        val parsed = URI(fixedUri)
        val params = if (!parsed.rawQuery.isNullOrEmpty()) {
            parseQuery(parsed.rawQuery)
        } else {
            emptyMap()
        }

        profile.remarks = extractRemark(uri, params)
        profile.server = parsed.host?.removeSurrounding("[", "]")
        profile.serverPort = parsed.port.takeIf { it > 0 }?.toString()
        profile.secretKey = parsed.userInfo

        profile.publicKey = params["publickey"] ?: params["publicKey"]
        profile.preSharedKey = params["presharedkey"]?.takeIf { it.isNotBlank() }
        profile.localAddress = params["address"] ?: ""
        profile.reserved = params["reserved"] ?: "0,0,0"
        profile.mtu = params["mtu"]?.toIntOrNull() ?: 1420

        return profile
    }

    // =============================================================
    //  SHARED HELPERS
    // =============================================================

    private fun applyTransport(profile: ProfileItem, q: Map<String, String>) {
        profile.network = q["type"] ?: profile.network ?: "tcp"
        profile.headerType = q["headerType"]
        profile.host = q["host"]
        profile.path = q["path"]
        profile.seed = q["seed"]
        profile.mode = q["mode"]
        profile.serviceName = q["serviceName"]
        profile.authority = q["authority"]
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split("&").mapNotNull { pair ->
            val eq = pair.indexOf('=')
            if (eq < 0) null
            else runCatching {
                URLDecoder.decode(pair.substring(0, eq), "UTF-8") to
                URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
            }.getOrNull()
        }.toMap()
    }

    /** URL-decode the raw fragment value (the part after `#` in the original string). */
    private fun decodeFragment(fragment: String?): String {
        if (fragment.isNullOrEmpty()) return ""
        return runCatching { java.net.URLDecoder.decode(fragment, "UTF-8") }.getOrElse { fragment }
    }

    private fun extractRemark(uri: String, queryParams: Map<String, String> = emptyMap()): String {
        val hashIdx = uri.lastIndexOf('#')
        if (hashIdx >= 0) {
            val frag = uri.substring(hashIdx + 1)
            if (frag.isNotEmpty()) return runCatching {
                java.net.URLDecoder.decode(frag, "UTF-8")
            }.getOrDefault(frag)
        }
        return queryParams["name"]
            ?: queryParams["remark"]
            ?: queryParams["remarks"]
            ?: queryParams[""]
            ?: ""
    }

    private fun stripFragment(uri: String): String {
        val idx = uri.lastIndexOf('#')
        return if (idx >= 0) uri.substring(0, idx) else uri
    }

    /** Brackets are dropped everywhere but in the host: an IPv6 host keeps them, or URI reads no host. */
    private fun fixUrl(url: String): String {
        val authority = url.indexOf("://") + 3
        val hostEnd = url.indexOfAny(charArrayOf('/', '?'), authority).let { if (it < 0) url.length else it }
        val hostStart = maxOf(authority, url.lastIndexOf('@', hostEnd) + 1)
        val strip = { part: String -> part.replace("[", "").replace("]", "") }
        return (strip(url.substring(0, hostStart)) + url.substring(hostStart, hostEnd) + strip(url.substring(hostEnd)))
            .replace(" ", "%20")
            .replace("|", "").replace("{", "").replace("}", "")
    }

    // =============================================================
    //  SUBSCRIPTION CONTENT PARSING
    // =============================================================

    private fun tryBase64Decode(input: String): String? {
        val cleaned = base64Core(input)
        if (!looksLikeWholeBase64(cleaned)) return null
        return runCatching {
            val normalized = cleaned.replace('-', '+').replace('_', '/')
            String(Base64.decode(normalized, Base64.DEFAULT), Charsets.UTF_8)
        }.getOrNull()?.takeIf { decoded ->
            decoded.any { it.isLetterOrDigit() }
        }
    }

    private fun looksLikeWholeBase64(input: String): Boolean {
        var count = 0
        for (ch in input) {
            if (ch.isWhitespace()) continue
            if (ch !in 'A'..'Z' && ch !in 'a'..'z' && ch !in '0'..'9' &&
                ch != '+' && ch != '/' && ch != '-' && ch != '_' && ch != '='
            ) return false
            count++
        }
        return count > 0
    }

    private fun base64Core(input: String): String =
        input.removePrefix("").trim()

    /**
     * Parse a multi-line payload (optionally a whole-body base64) into real profiles and
     * keep signals, one entry per non-comment line.
     */
    fun parseMultiLine(content: String): SubscriptionParse {
        val normalized = tryBase64Decode(content) ?: content
        val real = mutableListOf<ProfileItem>()
        val keepList = mutableListOf<KeepSignal>()

        normalized.lines().forEach { line ->
            val l = line.trim()
            if (l.isEmpty() || l.startsWith("#") || l.startsWith("//")) return@forEach
            parseForSubscription(l)?.also { routeParsed(it, real, keepList) }
                ?: run { emitSubscriptionReject(schemeLabel(l)); keepList.add(KeepSignal(l, KeepKind.REJECTED)) }
        }
        return SubscriptionParse(real, keepList)
    }

    /** Result of classifying one line for the import surface. */
    sealed class ImportEntry {
        /** A parsed, directly-insertable proxy profile. */
        data class Proxy(val profile: ProfileItem) : ImportEntry()
        /** Subscription URL — caller fetches it. */
        data class Subscription(val url: String, val name: String? = null) : ImportEntry()
        /** Config URL taken from an `install-config` deeplink; caller fetches it. */
        data class FetchedConfig(val url: String, val name: String? = null) : ImportEntry()
        /** An Amnezia link, kept apart from proxy parsing. */
        data class AmneziaLink(val link: String) : ImportEntry()
    }

    fun parseImportList(content: String): List<ImportEntry> {
        val normalized = tryBase64Decode(content) ?: content
        val out = mutableListOf<ImportEntry>()
        normalized.lines().forEach { line ->
            val l = line.trim()
            if (l.isEmpty() || l.startsWith("#") || l.startsWith("//")) return@forEach
            classifyImportLine(l)?.let { out.add(it) }
        }
        return out
    }

    private fun classifyImportLine(line: String): ImportEntry? {
        if (line.startsWith("shimmer://install-sub") ||
            line.startsWith("v2rayng://install-sub")) {
            return extractDeeplinkUrl(line)?.let { (url, name) -> ImportEntry.Subscription(url, name) }
        }
        if (line.startsWith("shimmer://install-config") ||
            line.startsWith("v2rayng://install-config")) {
            return extractDeeplinkUrl(line)?.let { (url, name) -> ImportEntry.FetchedConfig(url, name) }
        }
        if (line.startsWith("http://") || line.startsWith("https://")) {
            return ImportEntry.Subscription(line)
        }
        if (AmneziaLinkUnwrap.isAmneziaLink(line)) {
            return ImportEntry.AmneziaLink(line)
        }
        return parse(line)?.let { ImportEntry.Proxy(it) }
    }

    /**
     * Read the `url` (required, non-blank) and optional `name` query parameters of an
     * install deeplink; null when the url is missing.
     */
    private fun extractDeeplinkUrl(deeplink: String): Pair<String, String?>? {
        val q = runCatching { URI(deeplink).rawQuery.orEmpty() }.getOrDefault("")
        val params = parseQuery(q)
        val url = params["url"]?.takeIf { it.isNotBlank() } ?: return null
        val name = params["name"]?.takeIf { it.isNotBlank() }
        return url to name
    }

    private fun parseSingboxRootObject(json: String): SubscriptionParse {
        val root = JSONObject(json)
        val array = root.optJSONArray("outbounds") ?: return SubscriptionParse(emptyList())
        val skipTypes = setOf("direct", "block", "dns", "selector", "urltest", "loadbalance")
        val real = mutableListOf<ProfileItem>()
        val keepList = mutableListOf<KeepSignal>()

        for (i in 0 until array.length()) {
            val ob = array.optJSONObject(i) ?: run {
                // non-object element → REJECTED
                emitSubscriptionReject("singbox")
                keepList.add(KeepSignal(array.opt(i)?.toString().orEmpty(), KeepKind.REJECTED))
                continue
            }
            val type = ob.optString("type")
            if (type in skipTypes) continue

            // a failing parse → REJECTED, loop continues
            val profile = runCatching { parseSingboxOutbound(ob) }.getOrNull()
            if (profile != null) {
                routeParsed(profile, real, keepList)
            } else {
                // label carries only the type token gated to the known set
                emitSubscriptionReject("singbox:${publicToken(type)}")
                keepList.add(
                    KeepSignal(ob.toString(), KeepKind.REJECTED),
                )
            }
        }
        return SubscriptionParse(real, keepList)
    }

    private fun parseSingboxOutbound(ob: JSONObject): ProfileItem? {
        val type = ob.optString("type")
        val remarks = ob.optString("tag", "")
        val server = ob.optString("server").takeIf { it.isNotEmpty() } ?: return null
        val port = ob.optInt("server_port", 0).takeIf { it > 0 }
            ?: ob.optInt("port", 0).takeIf { it > 0 } ?: return null

        val tls = ob.optJSONObject("tls")
        val transport = ob.optJSONObject("transport")
        val rawJson = ob.toString()

        return when (type) {
            "vless" -> ProfileItem.create(EConfigType.VLESS).apply {
                this.remarks = remarks; this.server = server; serverPort = port.toString()
                password = ob.optString("uuid")
                flow = ob.optString("flow").takeIf { it.isNotEmpty() }
                applySingboxTls(this, tls)
                applySingboxTransport(this, transport)
                rawUri = rawJson; nativeSingboxJson = true
            }
            "vmess" -> ProfileItem.create(EConfigType.VMESS).apply {
                this.remarks = remarks; this.server = server; serverPort = port.toString()
                password = ob.optString("uuid")
                applySingboxTls(this, tls)
                applySingboxTransport(this, transport)
                rawUri = rawJson; nativeSingboxJson = true
            }
            "trojan" -> ProfileItem.create(EConfigType.TROJAN).apply {
                this.remarks = remarks; this.server = server; serverPort = port.toString()
                password = ob.optString("password")
                applySingboxTls(this, tls)
                applySingboxTransport(this, transport)
                rawUri = rawJson; nativeSingboxJson = true
            }
            "shadowsocks" -> ProfileItem.create(EConfigType.SHADOWSOCKS).apply {
                this.remarks = remarks; this.server = server; serverPort = port.toString()
                method = ob.optString("method", "aes-256-gcm")
                password = ob.optString("password")
                rawUri = rawJson; nativeSingboxJson = true
            }
            "hysteria2" -> ProfileItem.create(EConfigType.HYSTERIA2).apply {
                this.remarks = remarks; this.server = server; serverPort = port.toString()
                password = ob.optString("password")
                network = "hysteria"; security = "tls"
                sni = tls?.optString("server_name")?.takeIf { it.isNotEmpty() }
                insecure = tls?.optBoolean("insecure", false)
                rawUri = rawJson; nativeSingboxJson = true
            }
            else -> null
        }
    }

    private fun applySingboxTls(p: ProfileItem, tls: JSONObject?) {
        tls ?: return
        if (!tls.optBoolean("enabled", true)) return
        val reality = tls.optJSONObject("reality")
        if (reality != null && reality.optBoolean("enabled", false)) {
            p.security = "reality"
            p.publicKey = reality.optString("public_key").takeIf { it.isNotEmpty() }
            p.shortId = reality.optString("short_id").takeIf { it.isNotEmpty() }
        } else {
            p.security = "tls"
        }
        p.sni = tls.optString("server_name").takeIf { it.isNotEmpty() }
        tls.optJSONObject("utls")?.let { u ->
            if (u.optBoolean("enabled", false))
                p.fingerPrint = u.optString("fingerprint").takeIf { it.isNotEmpty() }
        }
        p.insecure = tls.optBoolean("insecure", false)
    }

    private fun applySingboxTransport(p: ProfileItem, tr: JSONObject?) {
        tr ?: run { if (p.network == null) p.network = "tcp"; return }
        val t = tr.optString("type", "tcp")
        p.network = t
        when (t) {
            "ws" -> {
                p.path = tr.optString("path").takeIf { it.isNotEmpty() }
                val h = tr.optJSONObject("headers")
                p.host = h?.optString("Host")
            }
            "grpc" -> p.serviceName = tr.optString("service_name").takeIf { it.isNotEmpty() }
            "http" -> {
                p.path = tr.optJSONArray("path")?.optString(0)
                p.host = tr.optJSONArray("host")?.optString(0)
            }
        }
    }

    // ── Mihomo Clash.Meta YAML parser ───────────────────────────────

    private fun parseMihomoYaml(yaml: String): SubscriptionParse {
        // Find `proxies:` top-level key
        val lines = yaml.lines()
        val proxiesIdx = lines.indexOfFirst { it.trimEnd() == "proxies:" }
        if (proxiesIdx < 0) return SubscriptionParse(emptyList())

        // Collect the lines under `proxies:` until the next top-level key; list items may
        // start at column zero.
        val proxyLines = mutableListOf<String>()
        for (i in (proxiesIdx + 1) until lines.size) {
            val line = lines[i]
            if (line.isNotEmpty() && !line[0].isWhitespace() && !line.startsWith("- ")) break // new top-level key
            proxyLines.add(line)
        }

        /* Split into entries: a `- ` marker indented at most 2 columns starts a new entry;
         * every other line belongs to the current one. Each entry is parsed alone so a
         * reject names its own entry. */
        val entries = mutableListOf<List<String>>()
        var current: MutableList<String>? = null
        for (line in proxyLines) {
            val content = line.trimStart()
            val indent = line.length - content.length
            when {
                content.startsWith("- ") && indent <= 2 -> {
                    current = mutableListOf(content.removePrefix("- "))
                    entries += current
                }
                else -> current?.add(line)   // continuation line of the current entry
            }
        }

        val real = mutableListOf<ProfileItem>()
        val keepList = mutableListOf<KeepSignal>()
        entries.forEach { entry ->
            // a failing entry → REJECTED, siblings continue
            val profile = runCatching { parseMihomoProxyEntry(entry, emitReject = false) }.getOrNull()
            if (profile != null) {
                routeParsed(profile, real, keepList)
            } else {
                // label carries only the entry type gated to the known set
                emitSubscriptionReject("mihomo:${mihomoEntryTypeLabel(entry)}")
                keepList.add(
                    KeepSignal("__mihomo__\n${entry.joinToString("\n")}", KeepKind.REJECTED),
                )
            }
        }
        return SubscriptionParse(real, keepList)
    }

    /**
     * Parse ONE mihomo proxy entry into a profile whose rawUri is the `__mihomo__` envelope
     * of the entry's lines. Returns null on an unknown type or missing server/port; a
     * `trusttunnel` entry missing server/port is reported when [emitReject] is set.
     */
    private fun parseMihomoProxyEntry(entry: List<String>, emitReject: Boolean = true): ProfileItem? {
        val raw = mutableMapOf<String, String>()
        var section: String? = null
        // The entry's own keys sit at the smallest indent of its following lines (4 under a
        // `  - ` item, 2 under a column-zero one); deeper lines belong to a nested section.
        val keyIndent = entry.drop(1).filter { it.isNotBlank() }.minOfOrNull { it.length - it.trimStart().length } ?: 4
        for (line in entry) {
            if (line.isBlank()) continue
            val indent = line.length - line.trimStart().length
            val content = line.trimStart()
            if (content.startsWith("- ")) continue
            val colonIdx = content.indexOf(':')
            if (colonIdx < 0) continue
            val key = content.substring(0, colonIdx).trim().lowercase().replace('-', '_')
            val value = content.substring(colonIdx + 1).trim().trim('"', '\'')

            when {
                // top-level key; an empty value opens a nested section
                indent <= keyIndent -> {
                    if (value.isEmpty()) section = key else section = null
                    if (value.isNotEmpty()) raw[key] = value
                }
                section != null -> raw["${section}__$key"] = value
            }
        }

        val proxyType = raw["type"] ?: return null
        val name = raw["name"] ?: ""
        val server = raw["server"]
        val port = raw["port"]?.toIntOrNull()
        if (server == null || port == null) {
            if (emitReject && proxyType.equals("trusttunnel", ignoreCase = true)) {
                DiagLog.info(
                    "subscription.entry_unrecognized",
                    "reason" to "SUBSCRIPTION_ENTRY_UNRECOGNIZED",
                    "type" to "trusttunnel",
                )
            }
            return null
        }

        // The entry's source lines are kept as the raw form.
        val sourceYaml = "__mihomo__\n${entry.joinToString("\n")}"
        return when (proxyType.lowercase()) {
            "vless" -> ProfileItem.create(EConfigType.VLESS).apply {
                this.remarks = name; this.server = server; serverPort = port.toString()
                password = raw["uuid"]; flow = raw["flow"]?.takeIf { it.isNotEmpty() }
                network = raw["network"] ?: "tcp"
                fingerPrint = raw["client_fingerprint"]
                if (raw["tls"] == "true") {
                    if (raw["reality_opts__public_key"] != null) {
                        security = "reality"; publicKey = raw["reality_opts__public_key"]; shortId = raw["reality_opts__short_id"]
                    } else security = "tls"
                    sni = raw["servername"] ?: raw["sni"]
                }
                rawUri = sourceYaml
                nativeMihomoYaml = true
            }
            "vmess" -> ProfileItem.create(EConfigType.VMESS).apply {
                this.remarks = name; this.server = server; serverPort = port.toString(); password = raw["uuid"]
                method = raw["cipher"] ?: "auto"; network = raw["network"] ?: "tcp"
                if (raw["tls"] == "true") { security = "tls"; sni = raw["servername"] }
                rawUri = sourceYaml
                nativeMihomoYaml = true
            }
            "trojan" -> ProfileItem.create(EConfigType.TROJAN).apply {
                this.remarks = name; this.server = server; serverPort = port.toString()
                password = raw["password"]; security = "tls"; sni = raw["sni"] ?: raw["servername"]
                this.network = raw["network"] ?: "tcp"
                insecure = raw["skip_cert_verify"] == "true"
                rawUri = sourceYaml
                nativeMihomoYaml = true
            }
            "ss" -> ProfileItem.create(EConfigType.SHADOWSOCKS).apply {
                this.remarks = name; this.server = server; serverPort = port.toString()
                method = raw["cipher"] ?: "aes-256-gcm"; password = raw["password"]
                rawUri = sourceYaml
                nativeMihomoYaml = true
            }
            "trusttunnel" -> ProfileItem.create(EConfigType.TRUSTTUNNEL).apply {
                this.remarks = name; this.server = server; serverPort = port.toString()
                rawUri = sourceYaml
                nativeMihomoYaml = true
            }
            "hysteria2", "hy2" -> ProfileItem.create(EConfigType.HYSTERIA2).apply {
                this.remarks = name; this.server = server; serverPort = port.toString()
                password = raw["password"]; network = "hysteria"; security = "tls"
                sni = raw["sni"]; insecure = raw["skip_cert_verify"] == "true"
                rawUri = sourceYaml
                nativeMihomoYaml = true
            }
            else -> null
        }
    }
}
