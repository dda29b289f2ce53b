/*
 * Declares six plain constants for a test's final result, with no data or behavior attached.
 */
package com.drarano.dnsresolve

/** Итоговый вердикт теста. */
enum class CheckVerdict {
    RESOLVED,
    EXHAUSTED,
    BUDGET_EXPIRED,
    DEADLINE,
    DISABLED,
    INVALID_DRAFT,
}
