/*
 * Emits structured diagnostic events about manual ordering through `DiagLog.info`, under the keys
 * `order.entry`, `order.move` and `order.rollback`. The string constants give the allowed values
 * for the entry, level, direction and caller fields, so log output stays consistent across
 * callers.
 */
package com.drarano.db

import com.drarano.DiagLog

object ManualOrderLog {

    /**
     * These entry names are also read by `ManualOrderEntry.Entry` as its `logName`.
     */
    const val ENTRY_MODE_PICK = "mode_pick"
    const val ENTRY_MOVE = "move"
    const val ENTRY_RESTORE = "restore"

    const val LEVEL_ROOT = "root"
    const val LEVEL_CHILD = "child"

    const val DIR_UP = "up"
    const val DIR_DOWN = "down"

    const val CALLER_SUBSCRIPTION_REFRESH = "subscription_refresh"
    const val CALLER_CONFIG_EDIT = "config_edit"

    /**
     * `offset` is logged only when it is given, which matches the value that only a restore sets.
     */
    fun entered(entry: String, roots: Int, children: Int, overwrote: Boolean, offset: Int? = null) {
        val fields = mutableListOf<Pair<String, Any>>(
            "entry" to entry,
            "roots" to roots,
            "children" to children,
            "overwrote" to overwrote,
        )
        if (offset != null) fields += "offset" to offset
        DiagLog.info("order.entry", *fields.toTypedArray())
    }

    /**
     * `requested` and `applied` are each added only when they are not null, so a log line carries
     * just the numbers that are known.
     */
    fun move(level: String, dir: String, outcome: String, requested: Int? = null, applied: Int? = null) {
        val fields = mutableListOf<Pair<String, Any>>(
            "level" to level,
            "dir" to dir,
            "outcome" to outcome,
        )
        if (requested != null) fields += "requested" to requested
        if (applied != null) fields += "applied" to applied
        DiagLog.info("order.move", *fields.toTypedArray())
    }

    fun rollback(level: String, caller: String) {
        DiagLog.info("order.rollback", "level" to level, "caller" to caller)
    }
}
