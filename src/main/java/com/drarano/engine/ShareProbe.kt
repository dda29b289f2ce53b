/*
 * Checks whether the configured share address and port can be bound before the listener starts, by
 * binding and at once closing a throwaway socket through a pluggable Bind. probe turns the
 * configured text into a literal address, then loops on bind, sorting each IOException into a busy
 * port, a missing address or anything else. A busy port is retried every retryStepMs until the
 * grace deadline, but only when the port equals the one held previously. The clock, sleep and bind
 * are injected, so the loop can run without real sockets or waiting.
 */
package com.drarano.engine

import com.drarano.parsing.HostForm
import java.io.IOException
import java.net.BindException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

class ShareProbe(
    private val bind: Bind = Bind.SOCKET,
    private val grace: () -> Long,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val retryStepMs: Long = 50,
) {

    fun interface Bind {
        fun bind(address: InetAddress, port: Int)
        companion object {
            val SOCKET: Bind = Bind { address, port ->
                ServerSocket().use {
                    // Reuse-address lets the probe bind even while an earlier socket on this port
                    // still lingers in TIME_WAIT.
                    it.reuseAddress = true
                    it.bind(InetSocketAddress(address, port))
                }
            }
        }
    }

    // probed is the display form of the address, bracketed for IPv6; it is null only when the
    // configured text did not parse to a literal address.
    sealed class Outcome {
        abstract val probed: String?

        data class Free(override val probed: String, val attempts: Int) : Outcome()

        data class Unavailable(
            val cause: ShareSuppression.Cause,
            override val probed: String?,
            val attempts: Int,
        ) : Outcome()

        data class OtherFailure(override val probed: String, val error: String) : Outcome()
    }

    fun probe(configured: String, port: Int, previousHeldPort: Int?): Outcome {
        val address = probeAddress(configured)
            ?: return Outcome.Unavailable(ShareSuppression.Cause.ADDRESS_ABSENT, null, 0)
        val display = display(address, ShareListenerRender.bindAddress(configured.trim()))
        val sameAddressWhereReleaseIsLate = previousHeldPort == port
        // When re-binding the port we held before, keep retrying for the grace period while it is released.
        val deadline = if (sameAddressWhereReleaseIsLate) now() + grace().coerceAtLeast(0) else Long.MIN_VALUE

        var attempts = 0
        while (true) {
            attempts++
            try {
                bind.bind(address, port)
                return Outcome.Free(display, attempts)
            } catch (e: IOException) {
                when (classify(e)) {
                    ShareSuppression.Cause.ADDRESS_ABSENT ->
                        return Outcome.Unavailable(ShareSuppression.Cause.ADDRESS_ABSENT, display, attempts)
                    ShareSuppression.Cause.PORT_BUSY -> {
                        // Example: with grace 200 and step 50, and binds that take no time,
                        // attempts run at 0, 50, 100, 150 and 200 ms, and the fifth failure
                        // returns PORT_BUSY with attempts = 5.
                        if (!sameAddressWhereReleaseIsLate || now() >= deadline) {
                            return Outcome.Unavailable(ShareSuppression.Cause.PORT_BUSY, display, attempts)
                        }
                        sleep(retryStepMs)
                    }
                    // Errors that match neither an errno nor the message texts are reported only
                    // by their exception class name.
                    null ->
                        return Outcome.OtherFailure(display, e.javaClass.simpleName)
                }
            }
        }
    }

    companion object {

        private const val EADDRINUSE = 98

        private const val EADDRNOTAVAIL = 99

        fun probeAddress(configured: String): InetAddress? =
            HostForm.literalInetAddressOrNull(ShareListenerRender.bindAddress(configured.trim()))

        fun display(address: InetAddress, rendered: String): String =
            if (address is Inet6Address) "[" + rendered.removePrefix("[").removeSuffix("]") + "]" else rendered

        /**
         * Walks the whole cause chain, checking each link's Android ErrnoException errno first and
         * then its message text, so a wrapped error still classifies; returns null if no link
         * matches.
         */
        fun classify(e: IOException): ShareSuppression.Cause? {
            var t: Throwable? = e
            while (t != null) {
                when (errnoOf(t)) {
                    EADDRINUSE -> return ShareSuppression.Cause.PORT_BUSY
                    EADDRNOTAVAIL -> return ShareSuppression.Cause.ADDRESS_ABSENT
                }
                val message = t.message.orEmpty()
                when {
                    message.contains("EADDRINUSE") ||
                        message.contains("Address already in use") -> return ShareSuppression.Cause.PORT_BUSY
                    message.contains("EADDRNOTAVAIL") ||
                        message.contains("Cannot assign requested address") -> return ShareSuppression.Cause.ADDRESS_ABSENT
                }
                t = t.cause
            }
            return null
        }

        // Reads the errno field reflectively so the code does not depend on android.system directly.
        private fun errnoOf(t: Throwable): Int? {
            if (t.javaClass.name != "android.system.ErrnoException") return null
            return try {
                t.javaClass.getField("errno").getInt(t)
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * The message holds the same texts classify looks for, so passing the result back through
         * classify yields the same cause.
         */
        fun bindFailure(cause: ShareSuppression.Cause): BindException {
            val reason = when (cause) {
                ShareSuppression.Cause.PORT_BUSY -> "bind failed: EADDRINUSE (Address already in use)"
                ShareSuppression.Cause.ADDRESS_ABSENT -> "bind failed: EADDRNOTAVAIL (Cannot assign requested address)"
            }
            return BindException(reason)
        }
    }
}
