package com.drarano.engine

import java.net.InetAddress
import java.net.ServerSocket

// Picks a free loopback port that is not among the already declared ones.
object TestPortChooser {
    /** Maximum number of fresh candidate ports tried. */
    const val ATTEMPTS = 64

    /**
     * Next candidate port from [candidates]; 0 if obtaining one fails.
     */
    fun candidate(): Int = try {
        // Any Throwable, including from a test hook, maps to 0.
        candidates()
    } catch (_: Throwable) {
        // 0 is rejected by the range checks in choose.
        0
    }

    /**
     * Tries [first], then up to [ATTEMPTS] fresh candidates, rejecting anything
     * already in [declared] or out of TCP range. Exhaustion returns `0`.
     */
    fun choose(declared: Set<Int>, first: Int = candidate()): Int {
        var port = first
        // Checks first plus 63 fresh candidates here; the 64th is checked after the loop, so 65
        // checks in total.
        repeat(ATTEMPTS) {
            if (port in 1..65535 && port !in declared) return port
            port = candidate()
        }
        // The last candidate fetched inside the loop still gets its one check here.
        return if (port in 1..65535 && port !in declared) port else 0
    }

    // Hook for tests; production goes straight to the OS.
    @Volatile
    internal var candidates: () -> Int = { freeLoopbackPort() }

    /** OS-assigned free loopback port. */
    private fun freeLoopbackPort(): Int = ServerSocket(
        0,
        1,
        InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)),
    ).use { it.localPort }
}
