package com.drarano

// Scheme gate for subscription imports: only `https://` is accepted,
// `http://` is refused with an operator-facing message, anything else
// is reported as not a URL.
//
// What we do NOT do here: actually parse the URL or fetch it. Scheme
// classification only.
object SubscriptionSchemeGate {

    sealed interface Verdict {
        /** Verdict: scheme is allowed; downstream parsing can proceed. */
        object Supported : Verdict

        /** Verdict: refused. [scheme] is the lowercase scheme name; [message] is the operator-facing message. */
        data class Refused(val scheme: String, val message: String) : Verdict

        /** Verdict: not a URL-shaped input we recognise. */
        object NotAUrl : Verdict
    }

    // Prefix of the refusal message.
    const val MESSAGE_PREFIX = "Неподдерживаемая схема"

    /**
     * Any other scheme, and empty input, gives NotAUrl rather than Refused, so refusalOrNull
     * returns null for them.
     */
    fun evaluate(content: String): Verdict {
        // Surrounding whitespace is ignored, so pasted text with spaces or a trailing newline
        // still classifies.
        val trimmed = content.trim()
        return when {
            trimmed.startsWith("https://", ignoreCase = true) -> Verdict.Supported
            // The reported scheme is always lowercase "http", whatever case the input used.
            trimmed.startsWith("http://", ignoreCase = true) -> Verdict.Refused(
                scheme = "http",
                message = "$MESSAGE_PREFIX http://: поддерживается только https://",
            )
            else -> Verdict.NotAUrl
        }
    }

    /**
     * Convenience for the call sites that just need the yes/no decision —
     * returns the operator-facing refusal text, or null when the input is
     * supported / not a URL.
     */
    fun refusalOrNull(content: String): String? =
        (evaluate(content) as? Verdict.Refused)?.message
}
