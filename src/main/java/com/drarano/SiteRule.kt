package com.drarano

import com.drarano.parsing.HostForm

/**
 * One user site rule as stored in the bypass-sites settings.
 *
 * Encoded form: `suffix:`, `full:`, `keyword:`, `regex:` or `cidr:` followed by the value; a bare
 * IP literal or CIDR reads as [Cidr], a bare domain as [Suffix].
 */
sealed class SiteRule {
    abstract val value: String

    data class Suffix(override val value: String) : SiteRule()
    data class Full(override val value: String) : SiteRule()
    data class Keyword(override val value: String) : SiteRule()
    data class Regex(override val value: String) : SiteRule()
    data class Cidr(override val value: String) : SiteRule()

    companion object {
        /** The rule behind [encoded], normalized; null when it is empty or malformed. */
        fun decode(encoded: String): SiteRule? {
            val s = encoded.trim()
            if (s.isEmpty()) return null
            val colon = s.indexOf(':')
            val kind = if (colon > 0) s.substring(0, colon).lowercase() else ""
            val rest = s.substring(colon + 1).trim()
            return when (kind) {
                "suffix", "domain" -> domain(rest)?.let { Suffix(it) }
                "full" -> domain(rest)?.let { Full(it) }
                "keyword" -> rest.lowercase().takeIf { it.isNotEmpty() }?.let { Keyword(it) }
                "regex", "regexp" -> rest.takeIf { it.isNotEmpty() && runCatching { kotlin.text.Regex(it) }.isSuccess }?.let { Regex(it) }
                "cidr", "ip" -> cidr(rest)?.let { Cidr(it) }
                else -> cidr(s)?.let { Cidr(it) } ?: domain(s)?.let { Suffix(it) }
            }
        }

        private fun domain(raw: String): String? {
            val d = HostForm.normalize(raw.removePrefix("*.").removePrefix("."))
            if (d.isEmpty() || HostForm.isIpLiteral(d)) return null
            return d.takeIf { it.all { c -> c.isLetterOrDigit() || c == '.' || c == '-' || c == '_' } }
        }

        private fun cidr(raw: String): String? {
            val address = raw.substringBefore('/')
            val literal = HostForm.literalAddressOrNull(address) ?: return null
            if ('/' !in raw) return literal
            val bits = raw.substringAfter('/').toIntOrNull() ?: return null
            val max = if (':' in literal) 128 else 32
            return if (bits in 0..max) "$literal/$bits" else null
        }
    }
}
