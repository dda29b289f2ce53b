package com.drarano.conninfo

/**
 * Everything the Connection info sheet needs about the current connection.
 *
 * @property share the listener and the LAN address being shared, or null.
 */
data class ConnectionInfo(
    val entryId: Long,
    val serverName: String?,
    val protocol: String?,
    val engine: String,
    /** Milliseconds since connect, or null. */
    val uptimeMs: Long?,
    val traffic: TrafficSample?,
    val network: Network?,
    val share: Share?,
    val handshake: Handshake,
    val masking: String?,
    val modeLabel: String? = null,
    val shareLine: String? = null,
    val login: String? = null,
    val rulesLabel: String? = null,
) {
    data class Network(
        val kind: NetworkKind,
        /** The interface name, for display. */
        val iface: String?,
    )

    enum class NetworkKind { WIFI, CELLULAR, ETHERNET, OTHER }

    /**
     * lanIp may be null even when a listener is present.
     */
    data class Share(val listener: ShareListener, val lanIp: String?)

    /**
     * Handshake is never null. Its three states are At, NotApplicable and None, and a `when` used
     * as an expression over it must cover each one.
     */
    sealed interface Handshake {
        /** Time of the last handshake, in Unix milliseconds. */
        data class At(val unixMs: Long) : Handshake

        data object NotApplicable : Handshake

        data object None : Handshake
    }
}
