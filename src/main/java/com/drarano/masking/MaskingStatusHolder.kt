package com.drarano.masking

import java.util.concurrent.atomic.AtomicReference

/**
 * Process-wide holder for the most recent masking status push from the service.
 *
 * <p>All state lives in one immutable {@link State} swapped whole by compare-and-set: the
 * active/contract-broken flags, the last event and the protection-dropped flag travel together.
 * The generation bumps on every {@link #engage} and {@link #reset}, so pushes and
 * contract-broken marks carrying a superseded generation are dropped.</p>
 */
object MaskingStatusHolder {
    /**
     * Test-only interleaving hook: fired on the calling thread in {@link #update}, after the
     * generation check and before the CAS apply. Production leaves it null.
     */
    @Volatile
    internal var interleaveHook: (() -> Unit)? = null

    /** One immutable snapshot of the holder state, swapped whole by compare-and-set. */
    private data class State(
        val generation: Long, val active: Boolean, val contractBroken: Boolean,
        val event: MaskingStatusEvent?, val protectionDropped: Boolean = false
    )

    /**
     * Starts at generation 0 and inactive, so any token below the first engage() result is never
     * current.
     */
    private val ref = AtomicReference(State(0, active = false, contractBroken = false, event = null))

    /**
     * Whether this holder currently believes masking is engaged. This is NOT a live check:
     * it is set by {@link #engage} and cleared by {@link #reset}.
     */
    val isActive: Boolean get() = ref.get().active

    fun getLatest(): MaskingStatusEvent? = ref.get().event

    /** The generation the current channel's work must be guarded with. */
    fun getCurrentGeneration(): Long = ref.get().generation

    /** The token-guard predicate — "is this the CURRENT generation". */
    fun isCurrentGeneration(token: Long): Boolean = token == ref.get().generation

    /**
     * Records a masking-state push from the service. Applied only while {@code token} is still
     * the current generation; a successful apply stores the event and clears the
     * contract-broken flag.
     *
     * @return {@code false} if the token was superseded, {@code true} once applied.
     */
    fun update(token: Long, event: MaskingStatusEvent): Boolean {
        // The generation is rechecked on every retry. If engage() or reset() lands between the
        // read and the CAS, the CAS fails and the next pass returns false, so a stale push is
        // never stored.
        while (true) {
            val cur = ref.get()
            if (token != cur.generation) return false
            // Runs after the generation check and before the CAS, letting tests slip an engage()
            // or reset() into that window.
            interleaveHook?.invoke()
            // Keeps the active and protectionDropped flags. A trusted push only clears
            // contractBroken.
            val next = cur.copy(contractBroken = false, event = event)
            if (ref.compareAndSet(cur, next)) return true
        }
    }

    /**
     * Flags the current channel as structurally broken, which forces a non-secure outcome in
     * {@link MaskingStatus} until the next trusted push ({@link #update}).
     *
     * @return {@code false} when masking is not active or {@code token} is not the current
     * generation; {@code true} once the flag is set (or was already set).
     */
    fun markContractBroken(token: Long): Boolean {
        while (true) {
            val cur = ref.get()
            if (!cur.active || token != cur.generation) return false
            // Already set: return true without a write, so repeated marks are idempotent.
            if (cur.contractBroken) return true
            val next = cur.copy(contractBroken = true)
            if (ref.compareAndSet(cur, next)) return true
        }
    }

    /** Policy evaluation over one snapshot of the current {@link State}. */
    fun isSecure(): Boolean {
        // A single read keeps event, active and contractBroken from the same snapshot. Three
        // separate reads could mix two states.
        val s = ref.get()
        return MaskingStatus.isSecure(s.event, s.active, s.contractBroken)
    }

    /** The policy outcome the UI should reason about. */
    fun verdict(): MaskingVerdict {
        val s = ref.get()
        return MaskingStatus.verdict(s.event, s.active, s.contractBroken)
    }

    /** One-line masking-posture detail — see {@link MaskingStatus#detailLine}.
     * Snapshot-consistent read of the State. */
    fun detailLine(failoverToOff: Boolean): String? {
        val s = ref.get()
        return MaskingStatus.detailLine(s.event, s.active, s.contractBroken,
            s.protectionDropped, failoverToOff)
    }

    /** The connected-status line with the current masking posture applied. */
    fun applyToConnectedStatus(base: String): String {
        val s = ref.get()
        return MaskingStatus.connectedStatus(base, s.event, s.active, s.contractBroken, s.protectionDropped)
    }

    /** Whether protection was reported dropped since the last {@link #engage} or {@link #reset}. */
    fun isProtectionDropped(): Boolean = ref.get().protectionDropped

    /**
     * Sets the protection-dropped flag on the current state, regardless of generation.
     * Always returns {@code true}.
     */
    fun markProtectionDropped(): Boolean {
        while (true) {
            val cur = ref.get()
            // Idempotent. The flag persists until engage() or reset() builds a fresh State, where
            // it defaults to false.
            if (cur.protectionDropped) return true
            if (ref.compareAndSet(cur, cur.copy(protectionDropped = true))) return true
        }
    }

    /**
     * Starts a fresh, active generation: the contract-broken flag, the last event and the
     * protection-dropped flag are not carried over.
     *
     * @return the new generation.
     */
    fun engage(): Long {
        while (true) {
            val cur = ref.get()
            // Bumping the generation, e.g. 3 to 4, makes every token issued for 3 fail update()
            // and markContractBroken().
            val next = State(cur.generation + 1, active = true, contractBroken = false, event = null)
            if (ref.compareAndSet(cur, next)) return next.generation
        }
    }

    /**
     * Clears active state, flags and last status under a new generation (call when unbinding /
     * on reset).
     */
    fun reset() {
        while (true) {
            val cur = ref.get()
            // Also bumps the generation, so pushes still in flight from an unbound receiver are
            // rejected.
            val next = State(cur.generation + 1, active = false, contractBroken = false, event = null)
            if (ref.compareAndSet(cur, next)) return
        }
    }
}
