package com.drarano.db

import java.security.MessageDigest

/**
 * Per-config reference to the config version a profile was last saved against.
 *
 * `versionRef` is a SHA-256 over exactly these junk fields of the
 * `[Interface]` section of a WireGuard INI:
 *
 *   jc, jmin, jmax, s1, s2, s3, s4, itime, h1..h4, i1..i5, j1..j3
 *
 * The hash is computed on the raw [rawContent] with a small line scanner.
 *
 * For configs without an `[Interface]` section or without any of these
 * fields, [compute] returns null.
 */
object ConfigVersionRef {

    /**
     * Junk fields watched for staleness. Listed in canonical-comparison order
     * so the hash is stable.
     */
    private val JUNK_FIELDS = listOf(
        "jc", "jmin", "jmax",
        "s1", "s2", "s3", "s4",
        "itime",
        "h1", "h2", "h3", "h4",
        "i1", "i2", "i3", "i4", "i5",
        "j1", "j2", "j3",
    )

    /**
     * Compute the version ref for a raw WG config blob.
     * Returns null if [rawContent] is null, has no [Interface] section, or
     * contains none of the watched junk fields.
     */
    fun compute(rawContent: String?): String? {
        val ifaceFields = parseInterfaceSection(rawContent ?: return null)
            ?: return null
        // Fields are joined in JUNK_FIELDS order, not file order, so reordering lines keeps the
        // hash. For example, "jmin=40" then "jc=4" still signs as "jc=4\njmin=40".
        val signature = JUNK_FIELDS
            .filter { it in ifaceFields }
            .joinToString("\n") { "$it=${ifaceFields[it]}" }
        // With no watched field the signature is empty. Returning null here stops every junk-free
        // config from sharing one fixed hash.
        if (signature.isEmpty()) return null
        return sha256Hex(signature)
    }

    /** True if [savedRef] differs from [compute] of the current [currentContent].
     * Returns false when [savedRef] is null (no junk-tracking yet). */
    fun isStale(savedRef: String?, currentContent: String?): Boolean {
        if (savedRef == null) return false
        // A saved ref compared against content that now lacks the fields meets null, so it counts
        // as stale.
        return savedRef != compute(currentContent)
    }

    private fun sha256Hex(s: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        val out = StringBuilder(digest.size * 2)
        for (b in digest) {
            // The high nibble goes first. ushr acts on the sign-extended Int, so the mask is
            // required; byte 0xAB yields 'a' then 'b'.
            out.append(HEX[(b.toInt() ushr 4) and 0xF])
            out.append(HEX[b.toInt() and 0xF])
        }
        return out.toString()
    }

    private val HEX = "0123456789abcdef".toCharArray()

    /**
     * Pull (key -> comma-joined values) from the `[Interface]` sections
     * of a WG INI. Returns null if no [Interface] section is found.
     *
     * Keys are lowercased with "-" and "_" removed. Repeated keys are joined
     * with ",".
     */
    private fun parseInterfaceSection(content: String): Map<String, String>? {
        val text = content.removePrefix("\uFEFF")  // strip BOM if any
        val out = LinkedHashMap<String, String>()
        var inIface = false
        var seen = false
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith('#') || line.startsWith(';')) continue
            if (line.startsWith('[') && line.endsWith(']')) {
                // Headers compare case-insensitively, so [INTERFACE] also counts.
                val section = line.substring(1, line.length - 1).lowercase()
                // Any other header ends collection. A later [Interface] resumes into the same map.
                inIface = section == "interface"
                if (inIface) seen = true
                continue
            }
            if (!inIface) continue
            val eq = line.indexOf('=')
            if (eq < 0) continue
            // "J-Min", "j_min" and "jmin" all normalise to the key jmin.
            val key = line.substring(0, eq).trim().lowercase().replace("-", "").replace("_", "")
            val value = line.substring(eq + 1).trim()
            // Append (comma-joined) repeated keys
            out[key] = out[key]?.let { existing -> if (existing.isEmpty()) value else "$existing,$value" }
                ?: value
        }
        // An [Interface] section with no key lines returns an empty map, which compute turns into
        // null.
        return if (seen) out else null
    }
}
