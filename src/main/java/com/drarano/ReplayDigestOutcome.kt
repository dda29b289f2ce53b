/*
 * Exposes the service's replayDigest as a one-argument function, returning its result unchanged.
 */
package com.drarano

// Bound reference to TunVpnService.replayDigest.
internal class ReplayDigestOutcome(private val service: TunVpnService) : Function1<String, String> {
    override fun invoke(digest: String): String {
        return service.replayDigest(digest)
    }
}
