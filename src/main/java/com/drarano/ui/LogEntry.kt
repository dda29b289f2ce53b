/*
 * An immutable log row. Its data-class equality lets LogAdapter detect when a new list only
 * appends entries.
 */
package com.drarano.ui

data class LogEntry(
    val time: String,
    val level: Char,
    val tag: String,
    val message: String
)
