package com.drarano.parsing

import com.drarano.DiagLog

/**
 * The diagnostics seam for an Amnezia-link refusal.
 *
 * It carries the reason, never a byte of the link.
 */
object AmneziaImportDiag {

    /** The one event a refused Amnezia link produces. */
    const val EVENT_REFUSED: String = "amnezia.import_refused"

    /** The single field it carries: the stable reason code, never link bytes. */
    const val FIELD_REASON: String = "reason"

    /**
     * Records one refusal. Only the reason's [AmneziaUnwrapReason.name] goes out;
     * the link text is never a field value.
     */
    fun recordRefusal(reason: AmneziaUnwrapReason) {
        // Only the enum name goes out, so the field value is always one of a fixed set of codes
        // that log readers can match on.
        DiagLog.warn(EVENT_REFUSED, FIELD_REASON to reason.name)
    }
}
