/*
 * Tracks one connection through Idle, Starting, Connected and NoNetworkWait as events arrive
 * through on. Each accepted transition writes the new state before it calls onAction, and an event
 * that is not valid in the current state is dropped without changing anything. The caller carries
 * out the actions and reports back with events such as EngineUp.
 */
package com.drarano

/**
 * Pure connection state machine. Actions are delivered via onAction
 * callback — no Android imports.
 */
class ConnectionStateMachine(private val onAction: (Action) -> Unit) {

    sealed interface State {
        object Idle : State
        object Starting : State
        data class Connected(val net: Long?) : State
        object NoNetworkWait : State
    }

    sealed interface Event {
        object Connect : Event
        object EngineUp : Event
        data class NetworkSettled(val net: Long) : Event
        object NetworkLost : Event
        object Disconnect : Event
    }

    sealed interface Action {
        object StartEngine : Action
        data class Reaffirm(val net: Long) : Action
        object ClearUnderlying : Action
    }

    /**
     * Callers can read this, but only on can change it.
     */
    var state: State = State.Idle
        private set

    fun on(event: Event) {
        when {
            // Disconnect is accepted from any state, and no action is emitted for it.
            event is Event.Disconnect -> {
                state = State.Idle
            }

            event is Event.Connect -> {
                if (state is State.Idle) {
                    state = State.Starting
                    // State is set before the callback, so a callback that reads state, or calls
                    // on again, sees Starting. A second Connect while Starting is ignored.
                    onAction(Action.StartEngine)
                }
            }

            event is Event.EngineUp -> {
                if (state is State.Starting) {
                    // A null net means the engine is up but no network has settled yet.
                    state = State.Connected(null)
                }
            }

            event is Event.NetworkSettled -> {
                // For example, Connected(5) followed by NetworkSettled(7) gives Connected(7) and
                // Reaffirm(7), and settling on the same net still reaffirms. Idle and Starting
                // ignore this event.
                when (state) {
                    is State.Connected -> {
                        state = State.Connected(event.net)
                        onAction(Action.Reaffirm(event.net))
                    }
                    State.NoNetworkWait -> {
                        state = State.Connected(event.net)
                        onAction(Action.Reaffirm(event.net))
                    }
                    else -> {}
                }
            }

            event is Event.NetworkLost -> {
                // Losing the network while connected parks the machine in
                // NoNetworkWait and clears the underlying network, without
                // taking the engine down.
                if (state is State.Connected) {
                    state = State.NoNetworkWait
                    onAction(Action.ClearUnderlying)
                }
            }
        }
    }
}
