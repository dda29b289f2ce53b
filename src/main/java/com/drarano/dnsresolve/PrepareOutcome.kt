package com.drarano.dnsresolve

import com.drarano.engine.PreparedConfig

/**
 * Result of preparing a configuration for DNS: it is either [Prepared], [Degraded]
 * or [Rejected].
 */
sealed interface PrepareOutcome {
    /** DNS honored: [config] is ready to use and [edits] lists the planned edits. */
    data class Prepared(val config: PreparedConfig, val edits: List<PlannedEdit>) : PrepareOutcome

    /** Degraded path: [reason] says why, [detail] gives the specifics. */
    data class Degraded(val reason: DegradeReason, val detail: String) : PrepareOutcome

    /** The configuration cannot be honored: [reason] names the broken precondition. */
    data class Rejected(val reason: RejectReason, val detail: String) : PrepareOutcome
}
