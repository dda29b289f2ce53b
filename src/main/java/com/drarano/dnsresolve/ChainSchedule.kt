package com.drarano.dnsresolve

import com.drarano.db.EndpointDnsSettings

/**
 * The effective delays a walk will really use: stored values capped so the
 * worst case fits the name's budget.
 */
object ChainSchedule {

    /** Lowest per-attempt timeout the walk ever uses. */
    val ATTEMPT_TIMEOUT_FLOOR_MS: Int = EndpointDnsSettings.ATTEMPT_TIMEOUT_RANGE_MS.first

    /**
     * The head start the walk really uses. It is capped twice:
     *
     * ```
     * cap by timeout = T / (k − 1)        for a layer of k providers
     * cap by budget  = B / (2 · Σ (k_i − 1))
     * ```
     *
     * and never drops below zero.
     */
    fun effectiveHeadStartMs(
        storedHeadStartMs: Int,
        storedAttemptTimeoutMs: Int,
        nameBudgetMs: Int,
        layerProviderCount: Int,
        rampingProviderSum: Int,
    ): Int {
        // A layer with a single provider has nothing to race, so only the budget cap applies.
        val rampCap = if (layerProviderCount > 1)
            // Caps the ramp ((k − 1) × head start) at one attempt timeout. For example, T = 1000
            // and k = 3 give a cap of 500.
            storedAttemptTimeoutMs / (layerProviderCount - 1)
        else storedHeadStartMs
        val byBudget = if (rampingProviderSum > 0)
            // All ramps together take at most half the budget. For example, B = 6000 with 4
            // ramping providers gives 750, truncated by integer division.
            nameBudgetMs / (2 * rampingProviderSum)
        else storedHeadStartMs
        // Clamps a negative stored head start or budget to zero.
        return minOf(storedHeadStartMs, rampCap, byBudget).coerceAtLeast(0)
    }

    /**
     * The per-attempt timeout the walk really uses: the stored timeout, capped
     * by what the budget leaves after the first layer's ramp, but never below
     * [ATTEMPT_TIMEOUT_FLOOR_MS].
     */
    fun effectiveAttemptTimeoutMs(storedAttemptTimeoutMs: Int, nameBudgetMs: Int, firstLayerRampMs: Int): Int =
        maxOf(ATTEMPT_TIMEOUT_FLOOR_MS, minOf(storedAttemptTimeoutMs, nameBudgetMs - firstLayerRampMs))

    /**
     * One layer, resolved: its endpoints in walk order and its effective head
     * start.
     */
    data class LayerPlan(
        val kind: EndpointDnsSettings.LayerKind,
        val providers: List<DnsProviderRegistry.ProviderEndpoint>,
        val headStartMs: Int,
    ) {
        /** Total head-start delay until every provider of the layer has been started. */
        val rampMs: Int get() = (providers.size - 1).coerceAtLeast(0) * headStartMs
    }

    /**
     * The effective schedule for one walk. Its delays are already capped, so callers use these
     * values rather than the stored settings.
     */
    data class Plan(
        val layers: List<LayerPlan>,
        val attemptTimeoutMs: Int,
        val nameBudgetMs: Int,
        val storedHeadStartMs: Int,
    ) {
        /** Sum of every layer's ramp, each capped by the attempt timeout. */
        val floorMs: Int get() = layers.sumOf { minOf(it.rampMs, attemptTimeoutMs) }

        /** Upper bound on one walk: the ramps plus one timeout per layer. */
        val worstCaseMs: Int get() = floorMs + layers.size * attemptTimeoutMs

        /** The first layer's ramp, or 0 when there are no layers. */
        val firstLayerRampMs: Int get() = layers.firstOrNull()?.rampMs ?: 0
    }

    /**
     * Builds the plan for [state]. An empty layer list means every layer is
     * off or has no usable enabled providers.
     */
    fun compute(state: EndpointDnsSettings.State): Plan {
        // Walk order follows the LayerKind declaration order, not the order in state.layers. If a
        // kind appears twice there, only its first entry is used.
        val layers = EndpointDnsSettings.LayerKind.entries.mapNotNull { kind ->
            val layer = state.layers.firstOrNull { it.kind == kind }
            if (layer == null || !layer.enabled) return@mapNotNull null
            val endpoints = layer.providers
                .filter { it.enabled }   // disabled providers are never walked
                .sortedBy { it.order }
                .mapNotNull { endpointOf(it, kind) }
            // A layer left with no endpoints is dropped entirely, so it adds nothing to the
            // ramping count or the worst case.
            if (endpoints.isEmpty()) return@mapNotNull null
            kind to endpoints
        }
        // Providers that start behind a head start: a layer of k contributes k−1.
        val rampingProviders = layers.sumOf { (_, endpoints) -> (endpoints.size - 1).coerceAtLeast(0) }
        // The first layer's ramp is recomputed from the same inputs its LayerPlan uses, so it
        // equals Plan.firstLayerRampMs. When the budget minus that ramp falls below the floor, the
        // floor wins and worstCaseMs can exceed the budget.
        return Plan(
            layers = layers.map { (kind, endpoints) ->
                LayerPlan(
                    kind, endpoints,
                    effectiveHeadStartMs(
                        storedHeadStartMs = state.headStartMs,
                        storedAttemptTimeoutMs = state.attemptTimeoutMs,
                        nameBudgetMs = state.nameBudgetMs,
                        layerProviderCount = endpoints.size,
                        rampingProviderSum = rampingProviders,
                    ),
                )
            },
            attemptTimeoutMs = effectiveAttemptTimeoutMs(
                storedAttemptTimeoutMs = state.attemptTimeoutMs,
                nameBudgetMs = state.nameBudgetMs,
                firstLayerRampMs = layers.firstOrNull()?.let { (_, endpoints) ->
                    (endpoints.size - 1).coerceAtLeast(0) *
                        effectiveHeadStartMs(
                            state.headStartMs,
                            state.attemptTimeoutMs,
                            state.nameBudgetMs,
                            endpoints.size,
                            rampingProviders,
                        )
                } ?: 0,
            ),
            nameBudgetMs = state.nameBudgetMs,
            storedHeadStartMs = state.headStartMs,
        )
    }

    private fun endpointOf(
        ref: EndpointDnsSettings.ProviderRef,
        kind: EndpointDnsSettings.LayerKind,
    ): DnsProviderRegistry.ProviderEndpoint? = if (ref.isCustom) {
        // Custom providers only join the PLAIN layer.
        if (kind == EndpointDnsSettings.LayerKind.PLAIN) DnsProviderRegistry.customEndpoint(ref.custom) else null
    } else {
        // A builtin id with no match yields null, and the provider is skipped.
        EndpointDnsSettings.BuiltinProvider.byId(ref.id)?.let { DnsProviderRegistry.endpoint(it, kind) }
    }
}
