package com.drarano.parsing

/**
 * The one place the name of an imported Amnezia configuration is decided.
 *
 * The characters refused in a description are Unicode's line breaks, not "control
 * characters" in general: a TAB, for instance, is not refused.
 */
object AmneziaImportName {

    /** The last resort, reached only when nothing else names the configuration. */
    const val FALLBACK_NAME: String = "WireGuard"

    /** The Unicode line and paragraph breaks that make a description unusable as a name. */
    private val LINE_BREAKS: Set<Char> = setOf('\n', '\r', '\u0085', '\u2028', '\u2029')

    /** Whether a description names the configuration safely enough to surface. */
    fun isUsableDescription(description: String?): Boolean = usableDescriptionOrNull(description) != null

    /**
     * The description, trimmed and bounded - or null if it is not usable.
     *
     * A bad description must not block a good config, so this returns null rather than
     * throwing.
     */
    fun usableDescriptionOrNull(description: String?): String? {
        description ?: return null
        // Checked per UTF-16 unit, before trimming: an interior line break is refused too.
        if (description.any { it in LINE_BREAKS }) return null
        // Trimming comes after the line-break check, so a break at either end refuses the
        // description instead of being trimmed away.
        val candidate = description.trim()
        if (candidate.isEmpty()) return null
        // A length limit, not an allow-list of characters.
        if (candidate.length > AmneziaLinkLimits.MAX_DESCRIPTION_LENGTH_UTF16) return null
        return candidate
    }

    /**
     * The name to offer for an imported configuration, best first.
     *
     * [description] is the name carried in the Amnezia link; [externalName] is a name
     * supplied from outside the config; [readyText] is the config text, from which an
     * endpoint host is the last resort before [FALLBACK_NAME].
     */
    fun choose(
        description: String?,
        externalName: String?,
        readyText: String,
    ): String {
        usableDescriptionOrNull(description)?.let { return it }
        val fileName = externalName?.trim()
        // A name that is blank after trimming falls through to the endpoint.
        if (!fileName.isNullOrEmpty()) return fileName
        return nameFromEndpoint(readyText)
    }

    /** The endpoint host, cut to 30 characters. */
    private fun nameFromEndpoint(readyText: String): String {
        // Only the first Endpoint line counts. With none, the host is empty and FALLBACK_NAME is
        // used.
        val endpoint = readyText.lines().firstOrNull { it.trim().startsWith("Endpoint", ignoreCase = true) }
        // For "Endpoint = host.example:51820" this gives "host.example". A longer host keeps its
        // first 30 characters.
        val host = endpoint?.substringAfter('=')?.trim()?.substringBefore(':')?.take(30).orEmpty()
        return host.ifEmpty { FALLBACK_NAME }
    }
}
