package com.drarano

import com.drarano.engine.LiftSnapshot
import com.drarano.engine.MihomoDocument
import com.drarano.engine.PreparedConfig
import com.drarano.engine.ShareSuppression
import com.drarano.engine.raw.RawPrepState
import com.drarano.engine.startMihomoMode
import com.drarano.tune.TuneLiftWork
import com.drarano.tune.TuneWorkHost

// Enqueue step for a built Mihomo document: unless the tune work was retired,
// applies the test credentials, records the pending Mihomo start state on the
// service and starts Mihomo mode.
internal class MihomoStarter(
    private val work: TuneLiftWork?,
    private val entryId: Long,
    private val service: TunVpnService,
    private val creds: TunVpnService.TestCreds,
    private val baseYaml: String?,
    private val shareSuppression: ShareSuppression?,
    private val isAlive: Boolean,
    private val snapshot: LiftSnapshot,
    private val replay: TunVpnService.LiftReplayArtifact,
) : Function3<MihomoDocument, PreparedConfig, PreparedConfig.Fingerprint?, Unit> {
    override fun invoke(built: MihomoDocument, prepared: PreparedConfig, fingerprint: PreparedConfig.Fingerprint?) {
        // A retired work only logs: no service state changes and Mihomo is not started. Null work
        // never counts as retired.
        if (work?.retired == true) {
            DiagLog.info("tune.lift_retired", "entry_id" to entryId, "at" to "enqueue")
        } else {
            // The test credentials are applied before Mihomo starts.
            service.applyTestCreds(creds)
            // Without a base YAML the handshake tag is null.
            service.pendingHandshakeTag = baseYaml?.let { TuneWorkHost.targetTagOf(it) }
            service.liftShareSuppression = shareSuppression
            // Must be set before the pending rules below, which read it back from the service.
            service.pendingRulesNotApplied = built.prepState is RawPrepState.NotApplied
            // A missing base YAML is stored as an empty string.
            service.pendingMihomoRules = TunVpnService.MihomoRulesPending(entryId, baseYaml ?: "", service.pendingRulesNotApplied)
            // The suppression object is stored above; only whether it is present is passed here.
            service.startMihomoMode(
                built, prepared, fingerprint, entryId, isAlive, work,
                snapshot,
                shareSuppression != null,
                replay,
            )
        }
    }
}
