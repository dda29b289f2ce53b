/*
 * Either a ready config with its name map and optional degradation note, or a refusal with reason
 * and detail.
 */
package com.drarano.dnsresolve

import com.drarano.engine.PreparedConfig

/** The document to deploy, or a refusal. */
sealed interface LiftStageOutcome {
    /**
     * Every variant carries it, so callers read it without matching.
     */
    val stage: StageResult

    data class Ready(
        override val stage: StageResult,
        val document: PreparedConfig,
        val resolution: Map<String, String>,
        val degraded: String?,
    ) : LiftStageOutcome

    data class Refused(
        override val stage: StageResult,
        val reason: String,
        val detail: String,
    ) : LiftStageOutcome
}
