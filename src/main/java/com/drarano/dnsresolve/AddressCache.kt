package com.drarano.dnsresolve

import com.drarano.parsing.HostForm
import java.util.LinkedHashMap

/**
 * The in-process positive DNS cache.
 *
 * Keys on `(normalized-name, family)`. Three invalidations stack:
 *
 *  - **TTL** — every entry carries its own expiry.
 *  - **Cap** — at most [MAX_ENTRIES] entries by default, least recently used evicted first.
 *  - **Network identity** — a network transition clears the cache outright. The
 *    current network id is fed in via [noteNetwork]; any entry recorded under a
 *    different id is dropped.
 *
 * Thread-safe: every access is synchronized on an internal monitor.
 */
class AddressCache(
    private val maxEntries: Int = MAX_ENTRIES,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** `(normalized name, family)` — family is part of the key so A and AAAA
     * answers for a host are cached and aged independently. */
    data class Key(val name: String, val family: AddressFamily)

    private class Entry(
        val addresses: List<ResolvedAddress>,
        val expiresAtMs: Long,
        val networkId: Long?,
    )

    /**
     * Access order makes every read move its entry to the tail, so removeEldestEntry evicts the
     * least recently used entry once size exceeds maxEntries. Because a plain get reorders the
     * map, reads also need the lock.
     */
    private val entries = object : LinkedHashMap<Key, Entry>(16, 0.75f, /* accessOrder = */ true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, Entry>): Boolean =
            size > maxEntries
    }

    /**
     * Volatile because noteNetwork, put and networkId read or write this outside the lock.
     */
    @Volatile
    private var currentNetworkId: Long? = null

    /** Number of stored entries. */
    val size: Int
        get() = synchronized(entries) { entries.size }

    /**
     * Record the network identity currently believed to be active. If it
     * differs from the last value seen, the whole cache is dropped.
     */
    fun noteNetwork(networkId: Long?) {
        val changed = networkId != currentNetworkId
        currentNetworkId = networkId
        // The cache is cleared only when the id actually changes, so reporting the same id again
        // keeps every entry.
        if (changed) synchronized(entries) { entries.clear() }
    }

    /**
     * Positive lookup. Returns the cached answer for `(name, family)`, or null on
     * a miss / expired entry / network mismatch. An expired entry or one recorded
     * under a stale network id is treated as a miss *and* evicted.
     */
    fun get(name: String, family: AddressFamily): List<ResolvedAddress>? {
        val key = keyOf(name, family)
        synchronized(entries) {
            val entry = entries[key] ?: return null
            // Expiry is strict: an entry whose expiresAtMs equals the current time already counts
            // as expired.
            val fresh = entry.expiresAtMs > clock()
            val sameNetwork = entry.networkId == currentNetworkId
            if (!fresh || !sameNetwork) {
                entries.remove(key)
                return null
            }
            return entry.addresses
        }
    }

    /**
     * Store a positive answer. Refused for an empty answer, a non-positive TTL,
     * or an answer obtained under a network id other than the current one.
     * The entry is stamped with the network id it was obtained under.
     *
     * @return true if the answer was cached, false if it was refused.
     */
    fun put(
        name: String,
        family: AddressFamily,
        addresses: List<ResolvedAddress>,
        ttlSeconds: Long,
        obtainedOnNetworkId: Long?,
    ): Boolean {
        if (addresses.isEmpty()) return false
        if (ttlSeconds <= 0) return false
        // An answer from a network that is no longer current is refused, so it cannot be stamped
        // and served after a transition.
        if (obtainedOnNetworkId != currentNetworkId) return false
        // For example, a TTL of 30 seconds stored when the clock reads 1000 expires at 31000.
        val entry = Entry(
            addresses = addresses.toList(),
            expiresAtMs = clock() + ttlSeconds * 1000L,
            networkId = obtainedOnNetworkId,
        )
        synchronized(entries) { entries[keyOf(name, family)] = entry }
        return true
    }

    /** Evict every cached answer (both families) for one host. */
    fun invalidateName(name: String) {
        val normalized = HostForm.normalize(name)
        // Names are normalized the same way keyOf does, so every spelling of a host clears both
        // its V4 and V6 keys.
        synchronized(entries) { entries.keys.removeAll { it.name == normalized } }
    }

    /** Evict every cached answer for each of the given names. */
    fun invalidateAfterFailedLift(names: Collection<String>) {
        for (name in names) invalidateName(name)
    }

    /** Drop everything. */
    fun clear() = synchronized(entries) { entries.clear() }

    private fun keyOf(name: String, family: AddressFamily) =
        Key(HostForm.normalize(name), family)

    /** The network id the cache currently believes is active. */
    fun networkId(): Long? = currentNetworkId

    companion object {
        /** Default cap on the number of cached entries. */
        const val MAX_ENTRIES = 512
    }
}
