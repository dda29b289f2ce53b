package com.drarano.parsing

/**
 * What one Amnezia link turned out to be - or why it was refused.
 */
sealed class AmneziaUnwrapOutcome {
    /** The text does not start with the `vpn://` scheme. */
    object NotAmneziaLink : AmneziaUnwrapOutcome()

    /**
     * A config came out of the link.
     *
     * [description] is the optional name carried by the link, if it was text.
     */
    data class Accept(
        val config: String,
        val description: String?,
    ) : AmneziaUnwrapOutcome()

    /** The link was recognised, and no config is lifted out of it. */
    data class Reject(val reason: AmneziaUnwrapReason) : AmneziaUnwrapOutcome()
}
