package com.drarano.parsing

import java.net.IDN
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Locale

/**
 * Canonical host *shape* helpers: what an IP literal is and how a host is canonicalised.
 *
 * Policy-free: this classifies / canonicalises a host, it does not decide whether that host is trusted.
 */
object HostForm {

    // IPv4 dotted-quad shape.
    private val IPV4_SHAPE = Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}")

    // IPv6 textual shape; full validity is enforced by parseIpv6.
    private val IPV6_SHAPE = Regex("[0-9A-Fa-f:.]+")

    /** True when [host] (after trimming, IPv6 brackets, and any `%zone-id`) is an IPv4 or IPv6 literal. */
    fun isIpLiteral(host: String?): Boolean {
        val bare = bareLiteral(host) ?: return false
        return if (bare.contains(':')) parseIpv6(bare) != null else parseIpv4(bare) != null
    }

    /**
     * Canonical matching form of [host]: DNS names get punycode label-wise (IDN.toASCII), lower-cased,
     * falling back to the stripped name when IDN conversion fails; IP literals are only lower-cased.
     */
    fun normalize(host: String): String {
        val trimmed = host.trim()
        if (trimmed.isEmpty()) return ""
        if (isIpLiteral(trimmed)) return trimmed.lowercase(Locale.ROOT)
        val stripped = trimmed.trimEnd('.')
        if (stripped.isEmpty()) return ""
        val ascii = runCatching { IDN.toASCII(stripped, IDN.ALLOW_UNASSIGNED) }.getOrDefault(stripped)
        return ascii.lowercase(Locale.ROOT)
    }

    /**
     * The literal address string when [host] is an IPv4/IPv6 literal, else null. For IPv6 any zone-id
     * is stripped and the text is lower-cased.
     */
    fun literalAddressOrNull(host: String?): String? {
        val bare = bareLiteral(host) ?: return null
        if (bare.contains(':')) {
            if (parseIpv6(bare) == null) return null
            // ROOT-locale lowercase keeps the A–F→a–f mapping independent of the default locale.
            return bare.substringBefore('%').lowercase(Locale.ROOT)
        }
        return if (parseIpv4(bare) != null) bare else null
    }

    /**
     * The parsed [InetAddress] literal for [host] when it is an IPv4/IPv6 literal, else null.
     */
    fun literalInetAddressOrNull(host: String?): InetAddress? {
        val bare = bareLiteral(host) ?: return null
        return if (bare.contains(':')) parseIpv6(bare) else parseIpv4(bare)
    }

    /** [host] trimmed with IPv6 brackets and surrounding whitespace removed, or null if null or empty after. */
    private fun bareLiteral(host: String?): String? {
        var bare = host?.trim() ?: ""
        if (bare.isEmpty()) return null
        if (bare.startsWith("[") && bare.endsWith("]")) bare = bare.substring(1, bare.length - 1).trim()
        return bare.ifEmpty { null }
    }

    private fun parseIpv4(value: String): Inet4Address? {
        if (!IPV4_SHAPE.matches(value)) return null
        val parts = value.split('.')
        if (parts.size != 4) return null
        val bytes = ByteArray(4)
        for (i in 0..3) {
            val part = parts[i]
            if (part.isEmpty() || part.length > 3) return null
            // Reject leading zeros ("01", "010") so a literal has one canonical form.
            if (part.length > 1 && part[0] == '0') return null
            val octet = part.toIntOrNull() ?: return null
            if (octet !in 0..255) return null
            bytes[i] = octet.toByte()
        }
        return runCatching { InetAddress.getByAddress(bytes) as? Inet4Address }.getOrNull()
    }

    private fun parseIpv6(value: String): InetAddress? {
        val address = value.substringBefore('%')
        val zone = value.substringAfter('%', "")
        if (address.isEmpty() || !address.contains(':')) return null
        if (!IPV6_SHAPE.matches(address)) return null
        if (value.contains('%') && zone.isEmpty()) return null
        // Parse to the exact 16 address bytes and validate via getByAddress, which never hits DNS.
        val bytes = ipv6Bytes(address) ?: return null
        return runCatching { InetAddress.getByAddress(bytes) }.getOrNull()
    }

    /**
     * Parse the textual IPv6 [address] (after any `%zone-id` is stripped) to its 16 big-endian bytes,
     * or null when malformed. Supports the `::` compression and a trailing dotted-quad IPv4 group,
     * which is checked through [parseIpv4].
     */
    private fun ipv6Bytes(address: String): ByteArray? {
        val dc = address.indexOf("::")
        if (dc >= 0 && address.indexOf("::", dc + 2) >= 0) return null // at most one `::`
        val head = if (dc >= 0) address.substring(0, dc) else address
        val tail = if (dc >= 0) address.substring(dc + 2) else ""
        val headParts = if (head.isEmpty()) emptyList() else head.split(':')
        val tailParts = if (tail.isEmpty()) emptyList() else tail.split(':')
        val headGroups = ipv6Groups(headParts, allowIpv4Tail = dc < 0) ?: return null
        val tailGroups = ipv6Groups(tailParts, allowIpv4Tail = true) ?: return null
        val total = headGroups.size + tailGroups.size
        if (dc >= 0) {
            // `::` compresses one or more zero groups, so the explicit groups must leave at least one out.
            if (total > 7) return null
        } else if (total != 8) {
            return null
        }
        val groups = IntArray(8)
        headGroups.indices.forEach { groups[it] = headGroups[it] }
        tailGroups.indices.forEach { groups[8 - tailGroups.size + it] = tailGroups[it] }
        val bytes = ByteArray(16)
        for (i in 0..7) {
            bytes[2 * i] = (groups[i] ushr 8).toByte()
            bytes[2 * i + 1] = (groups[i] and 0xFF).toByte()
        }
        return bytes
    }

    /**
     * The 16-bit hex groups for the split [parts]. Only the LAST part may be a dotted-quad IPv4
     * tail when [allowIpv4Tail], expanded to its two trailing groups.
     */
    private fun ipv6Groups(parts: List<String>, allowIpv4Tail: Boolean): List<Int>? {
        val out = ArrayList<Int>(parts.size + 1)
        parts.forEachIndexed { i, part ->
            if (allowIpv4Tail && i == parts.size - 1 && '.' in part) {
                val v4 = parseIpv4(part)?.address ?: return null
                out.add(((v4[0].toInt() and 0xFF) shl 8) or (v4[1].toInt() and 0xFF))
                out.add(((v4[2].toInt() and 0xFF) shl 8) or (v4[3].toInt() and 0xFF))
            } else {
                if (part.isEmpty() || part.length > 4 || '.' in part) return null
                out.add(part.toIntOrNull(16) ?: return null) // allows leading zeros ("0001")
            }
        }
        return out
    }
}
