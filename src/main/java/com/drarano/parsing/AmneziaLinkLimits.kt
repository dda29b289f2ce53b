package com.drarano.parsing

/**
 * The bounds an unauthenticated Amnezia link is held to, and the time it gets.
 */
object AmneziaLinkLimits {

    /** The longest link accepted, in UTF-16 code units. */
    const val MAX_LINK_LENGTH_UTF16: Int = 64 * 1024

    /** The largest decoded envelope accepted, in bytes. Past this, inflate is never reached. */
    const val MAX_ENVELOPE_BYTES: Int = 48 * 1024

    /**
     * The largest decompressed document held, in bytes. The inflate loop aborts the moment
     * output would pass it.
     */
    const val MAX_DOCUMENT_BYTES: Int = 256 * 1024

    /** The longest usable description, in UTF-16 code units. */
    const val MAX_DESCRIPTION_LENGTH_UTF16: Int = 64

    /** The wall-clock budget for the whole unwrap; a link that runs past it is refused. */
    const val UNWRAP_BUDGET_MS: Long = 250L
}
