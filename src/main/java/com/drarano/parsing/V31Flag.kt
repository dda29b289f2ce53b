package com.drarano.parsing

/**
 * Top-level v3.1 boolean flags, each with its config key and canonical name.
 */
enum class V31Flag(val confKey: String, val canonicalName: String) {
    /**
     * confKey is the lowercase key; canonicalName is its mixed-case form.
     */
    RANDOM_TRAILERS("randomtrailers", "RandomTrailers"),
    DISABLE_COOKIES("disablecookies", "DisableCookies"),
}
