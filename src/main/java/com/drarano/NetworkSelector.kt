package com.drarano

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.net.DatagramSocket
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns the [ConnectivityManager] network callback (registered on its own HandlerThread) and asks the
 * pure [NetworkSelectorCore] when the underlying network is stable. Hands the final `Network` to the
 * caller via [onSettled].
 *
 * The callback fires on the selector thread; it just re-queries `allNetworks` and forwards the
 * result to the core.
 *
 * VPN networks are filtered out so our own TUN is never picked as the underlying network.
 */
class NetworkSelector(
    private val cm: ConnectivityManager,
    private val protect: (DatagramSocket) -> Boolean,
    private val onSettled: (net: Network, resolvesV4: Boolean, resolvesV6: Boolean) -> Unit,
    private val onLost: () -> Unit,
    debounceMs: Long = 500L,
) {
    @Volatile private var thread = HandlerThread("net-selector").also { it.start() }
    @Volatile private var handler = Handler(thread.looper)
    @Volatile private var threadQuit = false
    /** networkHandle → Network for networks seen recently, so a settled handle maps back to its Network. */
    private val byHandle = ConcurrentHashMap<Long, Network>()
    /**
     * The runnable reads core, which is declared below, only when it runs after construction.
     */
    private val tick: Runnable = Runnable { core.onTick(SystemClock.elapsedRealtime()) }

    private val core: NetworkSelectorCore = NetworkSelectorCore(
        debounceMs = debounceMs,
        onSettled = { handle ->
            byHandle[handle]?.let { net ->
                onSettled(net, reachableAny(net, V4_PROBES), reachableAny(net, V6_PROBES))
            }
        },
        onLost = onLost,
        scheduleTick = { deadline ->
            handler.removeCallbacks(tick)
            handler.postDelayed(tick, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
        },
    )

    private val request = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .build()

    @Volatile private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // Every callback ignores its argument and re-queries all networks, so the core always sees
        // the overall best network rather than the one that changed.
        override fun onAvailable(network: Network) = feed()
        override fun onLost(network: Network) = feed()
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = feed()
        override fun onUnavailable() = feed()
    }

    fun start() {
        // A repeated start is a no-op, so the callback is never registered twice.
        if (registered) return
        registered = true
        if (threadQuit) {
            thread = HandlerThread("net-selector").also { it.start() }
            handler = Handler(thread.looper)
            threadQuit = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+ tracks the best matching network.
            cm.registerBestMatchingNetworkCallback(request, callback, handler)
        } else {
            cm.registerNetworkCallback(request, callback, handler)
        }
        // Seed with the current best network instead of waiting for the first callback.
        handler.post { feed() }
    }

    fun stop() {
        if (!registered) return
        registered = false
        // unregisterNetworkCallback throws for a callback that is not registered; runCatching
        // absorbs that.
        runCatching { cm.unregisterNetworkCallback(callback) }
        // Dropping the pending tick before the thread quits keeps a deadline from firing after
        // stop.
        handler.removeCallbacks(tick)
        thread.quitSafely()
        threadQuit = true
    }

    /**
     * Re-query every internet-capable non-VPN network on the selector thread and feed the best one
     * to the core.
     */
    fun reconcile() {
        // Posting keeps feed and every core transition on the selector thread.
        handler.post { feed() }
    }

    /** Latest best non-VPN network, queried synchronously from the caller's thread. */
    fun currentBest(): Network? = queryBest()

    val lostDebounceMs: Long get() = core.lostDebounceMs

    private fun feed() {
        val best = queryBest()
        // A null handle tells the core there is no usable network.
        core.onBest(best?.networkHandle, SystemClock.elapsedRealtime())
    }

    private fun queryBest(): Network? {
        var best: Network? = null
        var bestRank = Int.MIN_VALUE
        for (net in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(net) ?: continue
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
            // allNetworks includes networks outside the request, so VPNs, including our own TUN,
            // are excluded here as well.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            // Every candidate is cached, not only the winner, so a later settle on any of them
            // maps back. currentBest also writes here from other threads.
            byHandle[net.networkHandle] = net
            val rank = rank(caps)
            // Strict greater-than means that on a tie, the network listed first in allNetworks
            // wins.
            if (rank > bestRank) { bestRank = rank; best = net }
        }
        return best
    }

    /** Prefer VALIDATED; then Ethernet > Wi-Fi > Cellular > other; ignore metered/congested. */
    private fun rank(caps: NetworkCapabilities): Int {
        // Validation outweighs any transport: validated cellular ranks 101 and beats unvalidated
        // Ethernet at 3.
        val validated = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 100 else 0
        val transport = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 3
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
            else -> 0
        }
        return validated + transport
    }

    /**
     * Probe whether any of [hosts] is reachable through [network], using a protected socket bound
     * to that network.
     */
    private fun reachableAny(network: Network, hosts: List<String>): Boolean =
        RouteProbe.reachableAny(hosts) { sock -> protect(sock); network.bindSocket(sock) }

    private companion object {
        val V4_PROBES = RouteProbe.V4_HOSTS
        val V6_PROBES = RouteProbe.V6_HOSTS
    }
}
