package com.drarano.parsing

import java.net.IDN

/**
 * Normalizes a user-supplied (or default) TLS/SNI cover domain.
 *
 * Invariants:
 *  * [Result.Normalized.domain] is lowercase.
 *  * Trailing dot stripped.
 *  * IPv4 literal and bracketed IP literal are rejected.
 *  * All-numeric top-level label rejected.
 *  * Non-ASCII labels are forwarded to `IDN.toASCII` for punycode encoding.
 *  * The result has no scheme, userinfo, port qualifier, or path.
 */
object CoverDomainNormalizer {

    sealed interface Result {
        data class Normalized(val domain: String) : Result
        data class Invalid(val reason: Reason, val message: String) : Result
    }

    enum class Reason {
        EMPTY_CUSTOM,
        IP_LITERAL,
        ALL_NUMERIC,
        INVALID_HOST,
    }

    /** Used when a non-custom input is empty. */
    const val DEFAULT_DOMAIN: String = "ozon.ru"

    private val IPV4 = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")
    private val ALL_DIGITS = Regex("""^\d+$""")

    /**
     * Normalizes a raw cover-domain input.
     *
     * @param raw the user-typed input or a stored value.
     * @param isCustom true when [raw] comes from a custom field (empty -> Invalid); false when the
     * caller wants empty -> default [DEFAULT_DOMAIN].
     */
    fun normalize(raw: String?, isCustom: Boolean): Result {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            return if (isCustom) {
                Result.Invalid(Reason.EMPTY_CUSTOM, "Custom cover domain must not be empty")
            } else {
                Result.Normalized(DEFAULT_DOMAIN)
            }
        }

        // Strip scheme.
        var s = trimmed
        val schemeEnd = s.indexOf("://")
        if (schemeEnd >= 0) s = s.substring(schemeEnd + 3)

        // Strip path / query / fragment.
        s = s.takeWhile { it != '/' && it != '?' && it != '#' }

        // Strip userinfo.
        val at = s.lastIndexOf('@')
        // lastIndexOf keeps only what follows the final '@', so "a@b@host" yields "host". This
        // runs after path stripping, so an '@' inside a path or query never counts.
        if (at >= 0) s = s.substring(at + 1)

        // Reject bracketed IPv6 literal.
        if (s.startsWith("[")) {
            return Result.Invalid(Reason.IP_LITERAL, "IP literal is not allowed as cover domain")
        }
        // If a colon remains, it's either the port or a malformed IPv6 — reject anything that's
        // not a trailing :port.
        val colon = s.indexOf(':')
        if (colon >= 0) {
            val after = s.substring(colon + 1)
            // allow only `:digits` tail (port)
            val onlyTail = colon == s.lastIndexOf(':') && after.all { it.isDigit() } && after.isNotEmpty()
            // A single colon followed by one or more digits is taken as a port and dropped.
            // "host:" , "a:b" and bare "::1" are rejected as IP literals.
            if (!onlyTail) {
                return Result.Invalid(Reason.IP_LITERAL, "IP literal is not allowed as cover domain")
            }
            s = s.substring(0, colon)
        }

        // Lowercase and strip trailing dot.
        s = s.lowercase().removeSuffix(".")
        if (s.isEmpty()) {
            return Result.Invalid(Reason.INVALID_HOST, "Cover domain has no host part")
        }

        // Reject IPv4 literal post-extraction.
        if (IPV4.matches(s)) {
            return Result.Invalid(Reason.IP_LITERAL, "IP literal is not allowed as cover domain")
        }

        // Reject all-numeric TLD.
        val tld = s.split('.').lastOrNull()
        // IPV4 only matches exactly four groups, so "1.2.3.4.5" is caught here by its numeric last
        // label.
        if (tld != null && ALL_DIGITS.matches(tld)) {
            return Result.Invalid(Reason.ALL_NUMERIC, "Top-level label must not be all-numeric")
        }

        // IDN punycode encode for non-ASCII; invalid labels are reported as an invalid host.
        val ascii = try {
            IDN.toASCII(s)
        } catch (e: IllegalArgumentException) {
            // The IDN error text is appended to the message.
            return Result.Invalid(Reason.INVALID_HOST, "Not a valid SNI host: ${e.message}")
        }

        // Re-lowercase after punycode encoding.
        return Result.Normalized(ascii.lowercase())
    }
}
