package com.drarano.tune

/** The tune-coupled lifecycle commands: connect and disconnect. */
sealed interface TuneCommand {
    /**
     * Connect for [entryId].
     */
    data class Connect(val entryId: Long) : TuneCommand
    /**
     * Disconnect, carrying its [origin] as text.
     */
    data class Disconnect(val origin: String) : TuneCommand
}
