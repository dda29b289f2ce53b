package com.drarano.masking

import com.drarano.EditConfigActivity.Companion.MaskingSectionState
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.Engine
import com.drarano.engine.detectRawConfigEngine
import com.drarano.parsing.AwgGeneration

/**
 * Single source of truth for "does the masking UI exist for this config, and if so,
 * what does it offer?". Pure functions over already-loaded entry fields — no Context,
 * no store calls, no DB round-trips.
 */
internal object MaskingApplicability {

    /**
     * Example: a legacy Amnezia config gives CONTROLS, and plain WireGuard gives
     * UNAVAILABLE_NOT_AWG.
     */
    internal fun sectionState(rawContent: String): MaskingSectionState {
        val generation = AwgGeneration.of(rawContent)
        // Every 3.x generation is answered here, before the per-generation mapping.
        if (generation.isGeneration3x) return MaskingSectionState.UNAVAILABLE_GENERATION_V3
        return when (generation) {
            AwgGeneration.AMNEZIA_LEGACY -> MaskingSectionState.CONTROLS
            // Plain WireGuard and any non-AWG text are outside the masking domain.
            AwgGeneration.PLAIN_WG, AwgGeneration.NOT_IN_DOMAIN -> MaskingSectionState.UNAVAILABLE_NOT_AWG
            // Kept so the when stays exhaustive; these values return earlier, so reaching here
            // throws IllegalStateException.
            AwgGeneration.AMNEZIA_V3, AwgGeneration.AMNEZIA_V31 ->
                error("generation ${generation.name} is in the 3.x class and is answered above")
        }
    }

    /**
     * The whole "is there a masking UI here at all" gate: only raw configs that run
     * on mihomo and whose section offers controls.
     */
    fun isApplicable(type: ConfigType, engine: Engine, rawContent: String): Boolean {
        // Cheapest check first, so non-raw configs never reach content parsing.
        if (type != ConfigType.RAW_CONFIG) return false
        // AUTO is resolved from the content itself, so an auto entry qualifies only if it detects
        // as mihomo.
        val resolvedEngine = if (engine == Engine.AUTO) detectRawConfigEngine(rawContent) else engine
        if (resolvedEngine != Engine.MIHOMO) return false
        return sectionState(rawContent) == MaskingSectionState.CONTROLS
    }

    fun isApplicable(entry: ConfigEntry): Boolean =
        isApplicable(entry.type, entry.engine, entry.rawContent)
}
