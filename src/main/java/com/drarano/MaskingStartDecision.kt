package com.drarano

import com.drarano.engine.MaskingCarrierProducer.CarrierMap
import com.drarano.engine.MaskingCarrierProducer.Outcome

/**
 * Pure mapping from a masking carrier [Outcome] to what the runtime needs:
 * the carrier map (if built), a user-facing warning when carriers were
 * dropped, the dropped carrier ids and the diagnostic event to record.
 * Free of Android dependencies so it can be tested on a plain JVM.
 */
object MaskingStartDecision {
    data class Decision(
        val carrierMap: CarrierMap?,
        val warning: String?,
        val droppedCarrierIds: List<Long>,
        val diagEvent: String?
    )

    const val DIAG_INAPPLICABLE_GENERATION = "masking.inapplicable_generation"

    /**
     * A warning and a diagnostic event are produced only when some carriers were dropped. Any
     * outcome other than Built gives a null carrier map.
     */
    fun of(outcome: Outcome): Decision {
        val dropped = outcome.droppedCarrierIds
        return if (dropped.isEmpty()) {
            Decision((outcome as? Outcome.Built)?.map, null, emptyList(), null)
        } else {
            // A Built outcome that also dropped carriers keeps its map, so a map and a warning can
            // both be present.
            Decision(
                carrierMap = (outcome as? Outcome.Built)?.map,
                warning = "Защита снижена — маскировка отключена ⚠",
                droppedCarrierIds = dropped,
                diagEvent = DIAG_INAPPLICABLE_GENERATION
            )
        }
    }

    /** The fields describing a decision for its diagnostic record. */
    fun diagFields(decision: Decision, engine: String): Array<Pair<String, Any?>> = arrayOf(
        "engine" to engine,
        "droppedCount" to decision.droppedCarrierIds.size,
        "droppedRecords" to decision.droppedCarrierIds.joinToString(","),
        "carrierMapBuilt" to (decision.carrierMap != null)
    )
}
