package com.drarano.engine.raw

/**
 * Rewriting of mihomo rule text: every `IN-TYPE,TUN` / `IN-NAME,tun…` condition found
 * anywhere in the conditional tree has the share disjunct appended.
 */
object MihomoRuleText {

    private val LOGIC = setOf("AND", "OR", "NOT")

    /** Whether the rule binds to the tun entry at all. */
    fun bindsTun(rule: String, tunNames: Set<String>): Boolean =
        rewrite(rule, tunNames, share = null) != null

    /** The rule with the share-listener disjunct appended; null when it does not bind tun. */
    fun extendToShare(rule: String, tunNames: Set<String>, share: String): String? =
        rewrite(rule, tunNames, share)

    /**
     * When the condition binds to the tun entries (by `IN-TYPE,TUN` or by a name from
     * [tunNames]), rewrites it to `OR,((cond),(IN-NAME,share))`; null — the condition is not
     * bound to tun. With a null [share] the bound condition is returned unchanged.
     */
    private fun rewrite(cond: String, tunNames: Set<String>, share: String?): String? {
        // The rule kind is the text before the first top-level comma. A rule with no such comma is
        // not bound.
        val head = topLevelComma(cond, 0) ?: return null
        when (val kind = cond.substring(0, head).trim().uppercase()) {
            in LOGIC -> {
                val open = cond.indexOf('(', head + 1).takeIf { it >= 0 } ?: return null
                // Only whitespace may sit between the logic keyword's comma and its opening
                // parenthesis. Anything else rejects the rule.
                if (cond.substring(head + 1, open).isNotBlank()) return null
                val close = matching(cond, open) ?: return null
                val inner = cond.substring(open + 1, close)
                val rebuilt = rewriteList(inner, tunNames, share) ?: return null
                // Text outside the parentheses, from the closing one onward, is kept verbatim.
                return cond.substring(0, open + 1) + rebuilt + cond.substring(close)
            }
            "IN-TYPE", "IN-NAME" -> {
                val valueStart = head + 1
                // The value stops at the next top-level comma. With share "S", "IN-TYPE,TUN,PROXY"
                // becomes "OR,((IN-TYPE,TUN),(IN-NAME,S)),PROXY".
                val valueEnd = topLevelComma(cond, valueStart) ?: cond.length
                // Values are split on '/', so "HTTP/TUN" binds through its second item.
                val values = cond.substring(valueStart, valueEnd).split('/')
                    .map { it.trim() }
                // IN-TYPE matches TUN in any case, while IN-NAME names must match tunNames
                // exactly.
                val bound = if (kind == "IN-TYPE")
                    values.any { it.equals("TUN", ignoreCase = true) }
                else values.any { it in tunNames }
                if (!bound) return null
                if (share == null) return cond
                return "OR,((${cond.substring(0, valueEnd).trim()}),(IN-NAME,$share))" +
                    cond.substring(valueEnd)
            }
            else -> return null
        }
    }

    /** Rewrites every parenthesized element of a comma list; null when none is bound or a parenthesis is unmatched. */
    private fun rewriteList(inner: String, tunNames: Set<String>, share: String?): String? {
        val out = StringBuilder()
        var i = 0
        var changed = false
        while (i < inner.length) {
            val c = inner[i]
            if (c == '(') {
                val close = matching(inner, i) ?: return null
                val element = inner.substring(i + 1, close)
                val rewritten = rewrite(element, tunNames, share)
                // Unbound elements are copied back unchanged.
                changed = changed || rewritten != null
                out.append('(').append(rewritten ?: element).append(')')
                i = close + 1
            } else {
                out.append(c)
                i++
            }
        }
        // A null result means no element bound, so a logic rule without any tun condition counts
        // as unbound.
        return if (changed) out.toString() else null
    }

    private fun topLevelComma(s: String, from: Int): Int? {
        var depth = 0
        for (i in from until s.length) {
            when (s[i]) {
                '(' -> depth++
                ')' -> depth--
                ',' -> if (depth == 0) return i
            }
        }
        return null
    }

    private fun matching(s: String, open: Int): Int? {
        var depth = 0
        for (i in open until s.length) {
            when (s[i]) {
                '(' -> depth++
                ')' -> if (--depth == 0) return i
            }
        }
        return null
    }
}
