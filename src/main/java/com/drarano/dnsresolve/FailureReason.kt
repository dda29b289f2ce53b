package com.drarano.dnsresolve

/**
 * The closed set of failure labels carried by [TransportOutcome.Failed].
 */
enum class FailureReason {
    /** No network is available at all. */
    NO_NETWORK,

    /** Any other network-level failure of an attempt. */
    NETWORK,

    /** The attempt timed out. */
    TIMEOUT,

    /** The response is not a valid or expected response. */
    PROTOCOL,

    /** The peer's identity could not be verified. */
    IDENTITY,

    /** The attempt was cancelled before it finished. */
    CANCELLED,
}
