package com.drarano.conninfo

import com.drarano.engine.ShareSuppression
import com.drarano.engine.ShareUnavailableDecision

/**
 * The address line for the «Раздача прокси» card. A wildcard bind (e.g. `0.0.0.0`) listens on
 * every host interface, so the card points the user at the phone's LAN address instead of echoing
 * the wildcard. A non-wildcard, non-loopback bind is shown as entered.
 *
 * A loopback bind never reaches a LAN peer, so the line says the proxy is reachable on this phone
 * only; that path is checked before the LAN IP is consulted. When a wildcard bind has no LAN IP,
 * the line is the distinct [NO_LAN_ADDRESS] text.
 */
object ShareAddress {

    /** Shown when the bind is a wildcard but no LAN IP is known. */
    const val NO_LAN_ADDRESS = "нет адреса в локальной сети"

    /**
     * These are exact string matches only, and an empty bind is also treated as a wildcard.
     */
    fun isWildcard(bind: String): Boolean =
        bind.isEmpty() || bind == "0.0.0.0" || bind == "::" || bind == "*"

    /**
     * The prefix check covers every 127.x address. "::1" must match exactly, while "localhost"
     * matches in any case.
     */
    fun isLoopback(bind: String): Boolean =
        bind.startsWith("127.") || bind == "::1" || bind.equals("localhost", ignoreCase = true)

    /**
     *  - **loopback** → «только на этом телефоне» + bind:port, regardless of the LAN IP;
     *  - **wildcard + LAN IP** → `lan:port`;
     *  - **wildcard + no LAN IP** → [NO_LAN_ADDRESS];
     *  - **any other bind** → `bind:port`.
     */
    fun line(bind: String, port: Int, lanIp: String?): String = when {
        // The LAN IP is ignored here even when it is known. For example, bind "::1" with port 1080
        // gives «только на этом телефоне (::1:1080)».
        isLoopback(bind) -> "только на этом телефоне ($bind:$port)"
        // A wildcard bind is replaced by the LAN IP with the same port. With no LAN IP, the line
        // is the fixed NO_LAN_ADDRESS text rather than a wildcard address.
        isWildcard(bind) -> if (lanIp != null) "$lanIp:$port" else NO_LAN_ADDRESS
        else -> "$bind:$port"
    }

    /** The «недоступно» line for a suppression — delegates to [ShareUnavailableDecision]. */
    fun unavailable(cause: ShareSuppression.Cause): String =
        ShareUnavailableDecision.statusText(cause)
}
