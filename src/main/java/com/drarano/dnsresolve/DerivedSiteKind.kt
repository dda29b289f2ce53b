package com.drarano.dnsresolve

/**
 * Действие над сайтом времени печати.
 */
enum class DerivedSiteKind {
    /**
     * Declaration order sets ordinal, so reordering changes ordinal-based sorting and comparisons.
     */
    KEEP,
    FILL,
    MATERIALIZE,
    IMPOSSIBLE,
}
