package com.drarano.dnsresolve

/**
 * Почему точный уровень оказался недоступным.
 */
enum class DegradeReason {
    /**
     * This is the only reason, so a when over it needs just one branch.
     */
    ENDPOINTS_OUTSIDE_DOCUMENT,
}
