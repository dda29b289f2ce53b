package com.drarano.tune

/**
 * A user-facing Tune message for a connection.
 */
data class TuneMessage(val connectionName: String, val text: String)
