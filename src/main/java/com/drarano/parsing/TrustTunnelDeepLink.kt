package com.drarano.parsing

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Decodes plaintext `tt://` deep links into [DecodedTrustTunnel].
 *
 * - The payload is unpadded URL-safe base64 after the `tt://?` or `tt://` prefix.
 * - The payload is a TLV stream. Versions above 1 are rejected, required fields are enforced,
 *   duplicate tags are tolerated and unknown tags are ignored.
 * - address[0] is the runtime endpoint. At most 64 addresses are allowed.
 * - A certificate requires skip_verification. anti_dpi = true or a client_random_prefix tag
 *   is rejected.
 */
object TrustTunnelDeepLink {

    private const val PREFIX_QUERY = "tt://?"
    private const val PREFIX_BARE = "tt://"

    // TLV tags
    private const val TAG_VERSION = 0x00L
    private const val TAG_HOSTNAME = 0x01L
    private const val TAG_ADDRESS = 0x02L
    private const val TAG_CUSTOM_SNI = 0x03L
    private const val TAG_HAS_IPV6 = 0x04L
    private const val TAG_USERNAME = 0x05L
    private const val TAG_PASSWORD = 0x06L
    private const val TAG_SKIP_VERIFICATION = 0x07L
    private const val TAG_CERTIFICATE = 0x08L
    private const val TAG_UPSTREAM_PROTOCOL = 0x09L
    private const val TAG_ANTI_DPI = 0x0aL
    private const val TAG_CLIENT_RANDOM_PREFIX = 0x0bL
    private const val TAG_NAME = 0x0cL
    private const val TAG_DNS_UPSTREAMS = 0x0dL

    private const val CURRENT_VERSION = 1L
    private const val MAX_ADDRESSES = 64
    /**
     * Limits are layered: 64 KiB of URI characters, then 32 KiB of decoded payload, then 1024
     * records of at most 16 KiB each.
     */
    private const val MAX_PAYLOAD_LEN = 32 * 1024
    private const val MAX_URI_LEN = 64 * 1024
    private const val MAX_TLV_COUNT = 1024
    private const val MAX_VALUE_LEN = 16 * 1024

    /**
     * A TrustTunnelRejectException keeps its reason, and any other Throwable is reported as
     * MALFORMED_URI, so callers only ever see the enum reasons.
     */
    fun decode(uri: String): Result<DecodedTrustTunnel> = try {
        Result.success(decodeOrThrow(uri))
    } catch (e: TrustTunnelRejectException) {
        Result.failure(e)
    } catch (e: Throwable) {
        Result.failure(TrustTunnelRejectException(TrustTunnelRejectReason.MALFORMED_URI))
    }

    private fun decodeOrThrow(uri: String): DecodedTrustTunnel {
        // Bound the raw URI size before stripping the prefix and base64-decoding,
        // so oversized input cannot force large decoder work.
        if (uri.length > MAX_URI_LEN) {
            reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)
        }

        val encoded = stripPrefix(uri)
        val raw = base64Payload(encoded)
        if (raw.size > MAX_PAYLOAD_LEN) reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)

        val tlvs = parseTlv(raw)

        var hostname: String? = null
        val addresses = mutableListOf<String>()
        var customSni: String? = null
        var hasIpv6: Boolean? = null
        var username: String? = null
        var password: String? = null
        var skipVerification: Boolean? = null
        var haveCertificate = false
        var upstreamProtocol: String? = null
        var antiDpi = false
        var clientRandomPrefix = false
        var name: String? = null

        // For duplicate tags, the last value wins for scalar fields, while addresses accumulate in
        // stream order.
        for ((tag, v) in tlvs) {
            when (tag) {
                TAG_VERSION -> {
                    // Only the first varint is read and any trailing bytes are ignored; if there
                    // is no version record, no version check runs at all.
                    val (ver, _) = readVarint(v, 0)
                    // Versions newer than CURRENT_VERSION are rejected.
                    if (ver > CURRENT_VERSION) reject(TrustTunnelRejectReason.UNSUPPORTED_VERSION)
                }
                TAG_HOSTNAME -> hostname = utf8(v)
                TAG_ADDRESS -> addresses += utf8(v)
                TAG_CUSTOM_SNI -> customSni = utf8(v)
                TAG_HAS_IPV6 -> hasIpv6 = readBool(v)
                TAG_USERNAME -> username = utf8(v)
                TAG_PASSWORD -> password = utf8(v)
                TAG_SKIP_VERIFICATION -> skipVerification = readBool(v)
                // Only the presence of a certificate record matters here; its bytes are never
                // read.
                TAG_CERTIFICATE -> haveCertificate = true
                TAG_UPSTREAM_PROTOCOL -> upstreamProtocol = readProtocol(v)
                TAG_ANTI_DPI -> antiDpi = readBool(v)
                TAG_CLIENT_RANDOM_PREFIX -> clientRandomPrefix = true
                TAG_NAME -> name = utf8(v)
                TAG_DNS_UPSTREAMS -> {
                    // Accepted and opaque — validate it IS a string array.
                    try {
                        var o = 0
                        while (o < v.size) {
                            val (len, o2) = readVarint(v, o)
                            // Each array element is a varint length followed by that many UTF-8
                            // bytes. For example, bytes 03 61 62 63 give o2 = 1 and len = 3, move
                            // o to 4 and decode bytes 1..4 as "abc". The decoded strings are then
                            // discarded.
                            if (len < 0 || len > v.size - o2) reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)
                            o = o2 + len.toInt()
                            utf8(v.copyOfRange(o - len.toInt(), o))
                        }
                    } catch (e: TrustTunnelRejectException) {
                        // A truncated varint inside the array raises MALFORMED_URI from
                        // readVarint, and this line re-labels it as VALUE_FORMAT_OR_LIMIT.
                        reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)
                    }
                }
                // Unknown tags are ignored.
                else -> Unit
            }
        }

        // Required fields.
        if (hostname == null || addresses.isEmpty() || username == null || password == null) {
            // This check runs before the address cap and the behaviour checks, so a link with
            // several problems reports the missing field first.
            reject(TrustTunnelRejectReason.MISSING_REQUIRED_FIELD)
        }

        // Address-count cap
        if (addresses.size > MAX_ADDRESSES) reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)

        // haveCertificate implies skip_verification (reject if certificate present without skip)
        if (haveCertificate && skipVerification != true) {
            reject(TrustTunnelRejectReason.UNSUPPORTED_BEHAVIOUR)
        }

        // v3.1 (anti_dpi true OR 0x0b present) rejected before endpoint synthesis.
        if (antiDpi) reject(TrustTunnelRejectReason.UNSUPPORTED_BEHAVIOUR)
        if (clientRandomPrefix) reject(TrustTunnelRejectReason.UNSUPPORTED_BEHAVIOUR)

        // Runtime endpoint = address[0]; further addresses only set multiAddressTruncated.
        val (host, port) = splitHostPort(addresses[0])

        // Absent optional fields default here: hasIpv6 to true, skipVerification to false and
        // upstreamProtocol to "http2".
        return DecodedTrustTunnel(
            hostname = hostname!!,
            addresses = addresses.toList(),
            server = host,
            port = port,
            username = username!!,
            password = password!!,
            customSni = customSni,
            hasIpv6 = hasIpv6 ?: true,
            skipVerification = skipVerification ?: false,
            certificatePresent = haveCertificate,
            upstreamProtocol = upstreamProtocol ?: "http2",
            antiDpi = antiDpi,
            clientRandomPrefixPresent = clientRandomPrefix,
            name = name,
            multiAddressTruncated = addresses.size > 1,
        )
    }

    // --- Internals ---

    private fun reject(reason: TrustTunnelRejectReason): Nothing = throw TrustTunnelRejectException(reason)

    private fun stripPrefix(uri: String): String = when {
        // The remainder is passed to the base64 decoder unchanged, so any character outside
        // URL-safe base64 ends as MALFORMED_URI.
        uri.startsWith(PREFIX_QUERY) -> uri.substring(PREFIX_QUERY.length)
        uri.startsWith(PREFIX_BARE) -> uri.substring(PREFIX_BARE.length)
        else -> reject(TrustTunnelRejectReason.MALFORMED_URI)
    }

    private fun base64Payload(encoded: String): ByteArray = try {
        Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    } catch (e: IllegalArgumentException) {
        reject(TrustTunnelRejectReason.MALFORMED_URI)
    }

    /** Variable-length integer: the top two bits of the first byte select its total length. */
    private fun readVarint(data: ByteArray, offset: Int): Pair<Long, Int> {
        // An empty value, such as a version record with length 0, fails here as MALFORMED_URI.
        if (offset >= data.size) reject(TrustTunnelRejectReason.MALFORMED_URI)
        val first = data[offset].toInt() and 0xFF
        val count = 1 shl (first ushr 6) // 1, 2, 4 or 8 bytes
        if (offset + count > data.size) reject(TrustTunnelRejectReason.MALFORMED_URI)
        // The low six bits of the first byte are the most significant bits of the value. For
        // example, 0x41 0x23 gives count 2 and value (0x01 shl 8) or 0x23 = 291, and the returned
        // offset moves past both bytes. At most 62 value bits are possible, so the result is never
        // negative.
        var value = (first and 0x3F).toLong()
        for (i in 1 until count) {
            value = (value shl 8) or (data[offset + i].toLong() and 0xFF)
        }
        // The second element is the offset just past the varint, which the caller uses as the next
        // read position.
        return Pair(value, offset + count)
    }

    /** Parse complete TLV stream; duplicate tags tolerated (no rejection). */
    private fun parseTlv(data: ByteArray): List<Pair<Long, ByteArray>> {
        val out = mutableListOf<Pair<Long, ByteArray>>()
        var offset = 0
        while (offset < data.size) {
            // The count is checked before each record is read, so a stream with more than 1024
            // records is rejected as soon as record 1025 begins.
            if (out.size >= MAX_TLV_COUNT) {
                reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)
            }
            val (tag, afterTag) = readVarint(data, offset)
            val (length, afterLen) = readVarint(data, afterTag)
            // A length that runs past the end of the data counts as truncation, MALFORMED_URI. A
            // length that fits but exceeds 16 KiB is a limit, VALUE_FORMAT_OR_LIMIT.
            if (length < 0 || length > data.size - afterLen) {
                reject(TrustTunnelRejectReason.MALFORMED_URI)
            }
            if (length > MAX_VALUE_LEN.toLong()) {
                reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)
            }
            val end = afterLen + length.toInt()
            // For example, bytes 01 03 61 62 63 produce tag 1 with value "abc", and offset moves
            // to 5.
            val value = data.copyOfRange(afterLen, end)
            out += Pair(tag, value)
            offset = end
        }
        return out
    }

    private fun utf8(bytes: ByteArray): String = try {
        // A fresh decoder set to REPORT makes invalid UTF-8 throw instead of being replaced, so
        // bad bytes become VALUE_FORMAT_OR_LIMIT.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (e: CharacterCodingException) {
        reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)
    }

    /** Single-byte boolean; any other length is rejected. */
    private fun readBool(value: ByteArray): Boolean {
        if (value.size != 1) reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)
        // For example, 0x02 reads as true and only 0x00 reads as false.
        return value[0].toInt() != 0 // any nonzero = true
    }

    /** upstream_protocol: only 1→http2, 2→http3; anything else rejected. */
    private fun readProtocol(value: ByteArray): String {
        if (value.isEmpty()) reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)
        // Only the first byte is read, so trailing bytes in the value are ignored.
        return when (value[0].toInt() and 0xFF) {
            1 -> "http2"
            2 -> "http3"
            else -> reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)
        }
    }

    /** Split "host:port" (or bracketed IPv6 "[::1]:443") into host + Int port. Exactly-one ':'. */
    private fun splitHostPort(addr: String): Pair<String, Int> {
        // Surrounding whitespace is removed before parsing, so " host:443 " is accepted.
        val s = addr.trim()
        if (s.isEmpty()) reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)
        val host: String
        val portStr: String
        if (s.startsWith("[")) {
            val close = s.indexOf(']')
            // For example, "[::1]:443" gives host "::1" and port "443". "[::1]" alone is rejected
            // at the next check because nothing follows the bracket.
            if (close < 0) reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)
            host = s.substring(1, close)
            val rest = s.substring(close + 1)
            if (!rest.startsWith(":")) reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)
            portStr = rest.substring(1)
        } else {
            val colonCount = s.toCharArray().count { it == ':' }
            // An IPv6 address without brackets, such as "::1:443", has several colons and is
            // rejected here, as is a string with no port.
            if (colonCount != 1) reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)
            val idx = s.lastIndexOf(':')
            host = s.substring(0, idx)
            portStr = s.substring(idx + 1)
        }
        val port = portStr.toIntOrNull() ?: reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)
        // An empty host such as ":443" and ports 0 or above 65535 are rejected, even though the
        // number itself parses.
        if (host.isBlank() || port !in 1..65535) reject(TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT)
        return Pair(host, port)
    }
}
