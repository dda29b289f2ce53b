package com.drarano.conninfo

/** One label/value line of the connection info sheet. */
data class InfoRow(val label: String, val value: String)
