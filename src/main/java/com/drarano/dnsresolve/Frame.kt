package com.drarano.dnsresolve

/** One wire frame, or a classified failure. */
internal sealed class Frame {
    /**
     * Raw bytes of one frame as received.
     */
    class Bytes(val raw: ByteArray) : Frame()
    /**
     * A failure already classified as a transport outcome.
     */
    class Err(val failed: TransportOutcome.Failed) : Frame()
}
