package com.drarano

/**
 * Pure debounce/state machine for the network selector. Free of Android and threading primitives;
 * [NetworkSelector] wraps it with a live `ConnectivityManager` and a `HandlerThread`.
 *
 * Two independent windows govern reconciliation:
 *  - [debounceMs]: minimum time a candidate must stay un-superseded before it is announced via
 *    [onSettled].
 *  - [lostDebounceMs] (default 2000 ms): how long the selector tolerates "no non-VPN network
 *    available" before telling the engine the underlying is gone.
 */
class NetworkSelectorCore(
    private val debounceMs: Long,
    /** Called with the latest settled best-network handle once it has stayed un-superseded for [debounceMs]. */
    private val onSettled: (handle: Long) -> Unit,
    /** Called when the no-network state outlasts [lostDebounceMs]. */
    private val onLost: () -> Unit,
    /** Hook to schedule the next [onTick] at or after [deadlineMs]. Defaults to a no-op → caller drives [onTick] manually. */
    private val scheduleTick: (deadlineMs: Long) -> Unit = {},
    /** Window for the loss timer. */
    val lostDebounceMs: Long = 2_000L,
) {
    sealed interface State {
        /** No non-VPN network seen yet, or after a settled network was lost. */
        object NoNetwork : State
        /** A candidate is awaiting its debounce window before announcement. */
        data class Settling(val candidate: Long, val deadline: Long) : State
        /** [current] has been announced via [onSettled] and is the active underlying network. */
        data class Settled(val current: Long) : State
        /** Settled network lost; waiting up to [lostDebounceMs] before telling the engine. */
        data class Losing(val deadline: Long) : State
    }

    var state: State = State.NoNetwork
        private set

    /** Whether a network has been announced via [onSettled] since the last [onLost] — governs whether loss leads to [onLost] or a silent reset. */
    private var announced: Boolean = false

    /** Report the current best non-VPN network handle, or null when there is none. */
    fun onBest(best: Long?, nowMs: Long) {
        // Settling counts as a loss only after an earlier announcement, for example while
        // switching between networks.
        when (best) {
            null -> when (state) {
                is State.Settled, is State.Settling ->
                    if (announced) startLosing(nowMs) else { state = State.NoNetwork }
                is State.Losing, State.NoNetwork -> Unit
            }
            else -> when (val s = state) {
                is State.Settled -> if (s.current != best) startSettling(best, nowMs)
                is State.Settling -> if (s.candidate != best) startSettling(best, nowMs)
                is State.Losing -> startSettling(best, nowMs)
                State.NoNetwork -> startSettling(best, nowMs)
            }
        }
    }

    /** To be invoked by [scheduleTick] when its deadline fires. Fires the appropriate callback. */
    fun onTick(nowMs: Long) {
        when (val s = state) {
            is State.Settling -> {
                // Early ticks are ignored, because a caller driving onTick manually may call it
                // before the deadline.
                if (nowMs >= s.deadline) {
                    state = State.Settled(s.candidate)
                    announced = true
                    onSettled(s.candidate)
                }
            }
            is State.Losing -> {
                if (nowMs >= s.deadline) {
                    // The state resets either way, but onLost fires at most once per announcement.
                    state = State.NoNetwork
                    if (announced) {
                        announced = false
                        onLost()
                    }
                }
            }
            else -> Unit
        }
    }

    private fun startSettling(candidate: Long, nowMs: Long) {
        // With debounceMs 500, a candidate seen at 1000 settles on the first tick at or after
        // 1500. A different handle before then restarts the window.
        val deadline = nowMs + debounceMs
        state = State.Settling(candidate, deadline)
        scheduleTick(deadline)
    }

    private fun startLosing(nowMs: Long) {
        val deadline = nowMs + lostDebounceMs
        state = State.Losing(deadline)
        scheduleTick(deadline)
    }
}
