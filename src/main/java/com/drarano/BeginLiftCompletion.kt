/*
 * Runs once when the staging step completes, reading the failure, built document and prepared
 * config from atomic references the staging step filled in. A failure with tune work attached goes
 * to the work first. Otherwise the failure's type picks a handler, and only a failure-free run
 * with both results present is enqueued.
 */
package com.drarano

import com.drarano.conninfo.LiftIdentity
import com.drarano.dnsresolve.LiftNotice
import com.drarano.engine.LiftSnapshot
import com.drarano.engine.PreparedConfig
import com.drarano.tune.TuneLiftWork
import java.util.concurrent.atomic.AtomicReference

// Completion of the staged begin-lift: a staging failure goes to its handler
// (or to the tune work), otherwise the built config is enqueued.
internal class BeginLiftCompletion(
    private val service: TunVpnService,
    private val snapshot: LiftSnapshot,
    private val failure: AtomicReference<Exception?>,
    private val built: AtomicReference<Any?>,
    private val prepared: AtomicReference<PreparedConfig?>,
    private val work: TuneLiftWork?,
    private val engineName: String,
    private val identity: LiftIdentity,
    private val enqueue: (Any, PreparedConfig, Any?) -> Unit,
    private val expected: AtomicReference<Any?>,
    private val notice: AtomicReference<LiftNotice.Notice?>,
) : Function0<Unit> {
    override fun invoke() {
        // Recorded on every path, failures included, before any handler is called.
        service.pendingLiftSnapshot = snapshot
        val err = failure.get(); val po = built.get(); val pc = prepared.get()
        // Tune work takes precedence: any failure type is routed here, and the type-specific
        // handlers below are skipped.
        if (err != null && work != null) {
            service.deliverWorkLiftFailure(work, err, engineName, "beginLift/stage")
        } else {
            // The else branch also covers err == null; if built or prepared is then null, nothing
            // beyond the snapshot is recorded.
            when (err) {
                is LiftDeferred -> service.handleLiftDeferred(err, engineName)
                is DiagSanitizer.LiftSecretsNotPersisted ->
                    service.handleLiftSecretsNotPersisted(err, engineName)
                is ResolveStageFailure -> service.handleResolveFailure(err, engineName)
                else -> if (err != null) {
                    // Failures of any type not matched above end up here.
                    service.handleEngineStartError(err, engineName, "beginLift/stage")
                } else if (po != null && pc != null) {
                    service.pendingLiftIdentity = identity
                    service.pendingLiftSnapshot = snapshot
                    enqueue(po, pc, expected.get())
                    // The notice goes out only after enqueueing and while the service runs; a null
                    // notice is skipped.
                    if (TunVpnService.isRunning()) notice.get()?.let {
                        service.deliverLiftNotice(it)
                    }
                }
            }
        }
    }
}
