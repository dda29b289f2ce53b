package com.drarano.parsing

/**
 * Classification of an uploaded `.conf`. Every wg-style config, plain
 * WireGuard included, is in domain; only [NOT_IN_DOMAIN] is not.
 */
enum class AwgGeneration {
    /** A wg-style config carrying no AWG markers at all - plain WireGuard. In domain. */
    PLAIN_WG,
    /** Legacy AmneziaWG: at least one legacy parameter key, no v3 markers. In domain. */
    AMNEZIA_LEGACY,
    /** Any `.conf` carrying a non-empty AmneziaVPN 3.0 parameter. In domain. */
    AMNEZIA_V3,
    /** A generation-3.1-algo config: at least one recognised-enabled 3.1 flag. In domain. */
    AMNEZIA_V31,
    /** Anything that is not a wg-style `[Interface]...` config. Not in domain. */
    NOT_IN_DOMAIN;

    /** True for every generation except [NOT_IN_DOMAIN]. */
    val isInDomain: Boolean get() = this != NOT_IN_DOMAIN

    /**
     * Delegates to AwgConf.classify, so null, non-wg text or an `[Interface] # note` header all
     * give NOT_IN_DOMAIN. A bare `[Interface]` with no markers gives PLAIN_WG.
     */
    companion object {
        /**
         * Classify [content], applying the generation hierarchy
         * v3.1 > v3.0 > legacy > plain wg, and the whole-domain gate.
         */
        @JvmStatic
        fun of(content: String?): AwgGeneration = AwgConf.classify(content)
    }

    /**
     * True iff this generation is v3.0 (any non-empty v3 key) or v3.1
     * (at least one recognised-enabled flag). A strict subset of [isInDomain].
     */
    val isGeneration3x: Boolean get() = this == AMNEZIA_V3 || this == AMNEZIA_V31
}
