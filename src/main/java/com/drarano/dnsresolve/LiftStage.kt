/*
 * Runs one config document through three steps: locate its endpoints, resolve their hosts through
 * the scheduler, then rewrite the text with the resolved address literals. The result is either
 * Ready or Refused. If DNS is disabled, or the locate or prepare step degrades, the original text
 * passes through unprepared, and a degraded reason is attached whenever a step degraded. Timings
 * are written into the phases object as each step finishes, so a caller holding that instance can
 * still read them if an exception escapes.
 */
package com.drarano.dnsresolve

import com.drarano.db.EndpointDnsSettings
import com.drarano.engine.PreparedConfig
import com.drarano.parsing.HostForm

/**
 * The shared pre-tunnel pipeline: locate → resolve → prepare.
 *
 * [run] records into [LiftPhases] the phase timings, the document size, the node count and the
 * resolution ceiling it ran under.
 */
object LiftStage {

    /**
     * Placeholder resolution for the paths where no resolution ran: no resolved names and a zero
     * count.
     */
    val EMPTY = StageResult(emptyMap(), emptyList(), emptyList(), 0, false, 0L, emptyMap())

    suspend fun run(
        document: LiftDocument,
        settings: EndpointDnsSettings.State,
        preferIpv6Endpoint: Boolean,
        networkHasIpv6Route: Boolean,
        scheduler: StageScheduler,
        binder: NetworkBinder,
        networkId: Long?,
        limits: DocumentLimits = DocumentLimits.DEFAULT,
        phases: LiftPhases = LiftPhases(),
        remainingBudgetMs: (() -> Long)? = null,
    ): LiftStageOutcome {
        // DNS disabled: the config goes through unprepared, without resolution.
        if (!settings.masterEnabled) {
            return LiftStageOutcome.Ready(
                EMPTY,
                PreparedConfig.notPrepared(document.engine, document.text),
                emptyMap(), degraded = null,
            )
        }

        val tLocate = System.nanoTime()
        // Only Located continues. Rejected refuses the run, and Degraded returns the original text
        // with the reason and detail as the degraded message.
        val endpoints = when (val located = DocumentLocator.locate(document.text, document.dialect, limits)) {
            is LocateOutcome.Rejected -> {
                return LiftStageOutcome.Refused(EMPTY, located.reason.name, located.detail)
            }
            is LocateOutcome.Degraded -> return LiftStageOutcome.Ready(
                EMPTY,
                PreparedConfig.notPrepared(document.engine, document.text),
                emptyMap(), degraded = "${located.reason.name}: ${located.detail}",
            )
            is LocateOutcome.Located -> located.endpoints
        }
        val resolvePhaseStartedAt = System.nanoTime()
        phases.docChars = document.text.length
        phases.nodes = endpoints.size
        phases.locateMs = (resolvePhaseStartedAt - tLocate) / 1_000_000
        // The resolution ceiling is derived from what is left of the caller's budget, if any.
        val cutMs = remainingBudgetMs?.let {
            // The budget supplier is called exactly once, here, after locating has finished, and
            // the locate time is passed along with its value.
            StageScheduler.ceilingWithin(it(), phases.locateMs)
        }
        // With no budget supplier, the ceiling is recorded as -1 and the scheduler gets null.
        phases.ceilingMs = cutMs?.toLong() ?: -1
        val resolution = try {
            val snapshot = StageSnapshot.of(settings, preferIpv6Endpoint, networkHasIpv6Route)
            scheduler.run(endpoints, snapshot, binder, networkId, cutMs).also {
                phases.resolveMs = (System.nanoTime() - resolvePhaseStartedAt) / 1_000_000
            }
        } finally {
            // Runs in finally, so when the scheduler throws, only resolveCutMs is set and
            // resolveMs stays -1.
            phases.resolveCutMs = (System.nanoTime() - resolvePhaseStartedAt) / 1_000_000
        }

        // Host → first resolved address literal, handed to the preparation pass.
        val idHost = LinkedHashMap<String, String>()
        for (endpoint in endpoints) {
            if (endpoint.isUserLiteral) continue   // user literals pass through as they are
            // The lookup uses the normalized host, but the map key keeps the raw host text.
            // Endpoints with no resolved entry or no addresses get no mapping.
            val name = resolution.resolved[HostForm.normalize(endpoint.host)] ?: continue
            name.addresses?.firstOrNull()?.literal?.let { idHost[endpoint.host] = it }
        }

        val tPrepare = System.nanoTime()
        val prepared = DocumentPreparation.prepare(
            document.text, document.dialect, document.engine, idHost, limits,
        )
        phases.prepareMs = (System.nanoTime() - tPrepare) / 1_000_000
        // Degraded preparation keeps the resolution result and host map, but it returns the
        // unprepared original text.
        return when (prepared) {
            is PrepareOutcome.Prepared -> LiftStageOutcome.Ready(resolution, prepared.config, idHost, null)
            is PrepareOutcome.Rejected -> LiftStageOutcome.Refused(resolution, prepared.reason.name, prepared.detail)
            is PrepareOutcome.Degraded -> LiftStageOutcome.Ready(
                resolution,
                PreparedConfig.notPrepared(document.engine, document.text),
                idHost, degraded = "${prepared.reason.name}: ${prepared.detail}",
            )
        }
    }
}
