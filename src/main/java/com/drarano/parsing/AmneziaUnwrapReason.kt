package com.drarano.parsing

/** Why a link was refused. Stable codes, for the user and for the diagnostics seam. */
enum class AmneziaUnwrapReason {
    /** The link body is empty, not base64url, undecodable, or shorter than the length prefix. */
    MALFORMED_ENVELOPE,

    /**
     * Too long, too large, too slow, not a valid compressed stream, or a length prefix
     * that does not match what inflates.
     */
    MALFORMED_PAYLOAD,

    /** The decompressed document lacks the expected JSON structure or field types. */
    MALFORMED_DOCUMENT,

    /** The document's `defaultContainer` is not the supported container. */
    UNSUPPORTED_CONTAINER,

    /** The selected container's `config` is absent, null or empty. */
    NO_CONFIG_IN_CONTAINER,

    /** A config was found and looks like WireGuard, but it does not convert. */
    CONFIG_NOT_USABLE,
}
