package com.drarano.engine

import com.drarano.parsing.AwgRecognition
import com.drarano.parsing.V31Flag

/**
 * Diagnostic event tokens and fields for unrecognised AWG V31 flags. Only the
 * protocol's own flag token, the engine name and the entry id enter the event.
 */
object V31FlagDiag {

    /** Stable event tokens. */
    const val DIAG_UNRECOGNISED_FLAG = "awg.v31_flag_unrecognised"
    /**
     * Both tokens are const vals inlined into callers at compile time, so renaming one needs
     * callers rebuilt and changes the event name consumers match.
     */
    const val DIAG_WARN_DELIVERED = "awg.v31_flag_warn.delivered"

    /** Field key carrying the flag token (the protocol's own name — not a secret). */
    const val FIELD_FLAG = "flag"

    /**
     * The unrecognised flags reported by [recognition]; a pure pass-through of
     * [com.drarano.parsing.AwgRecognition.unrecognisedFlags].
     */
    fun flagsOwedAFact(recognition: AwgRecognition): List<V31Flag> = recognition.unrecognisedFlags

    /**
     * Log fields for one unrecognised flag. `engine` = the start mode.
     */
    fun diagFields(flag: V31Flag, engine: String, entryId: Long): Array<Pair<String, Any>> = arrayOf(
        "engine" to engine,
        "entryId" to entryId,
        FIELD_FLAG to flag.canonicalName,
    )
}
