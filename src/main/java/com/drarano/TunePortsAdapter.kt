/*
 * Implements the tune work's ports against the VPN service. Most state writes and engine actions
 * are posted to the service's main handler, while reads such as the test gate, engine state and
 * handshake facts are answered on the caller's thread. lift stores a relift closure, then brings
 * up Mihomo for the work's entry and defers document building to a lambda. verdict publishes text,
 * then either hands over to supervision or stops the service, depending on how the tunnel ended.
 * afterVerdict runs a held command or only logs.
 */
package com.drarano

import android.content.Context
import android.net.ConnectivityManager

import androidx.core.app.ServiceCompat

import com.drarano.db.ConfigSnapshot
import com.drarano.engine.MihomoLaunchDocument
import com.drarano.engine.buildMihomoDocument
import com.drarano.tune.TuneDocumentUnbuildable
import com.drarano.tune.TuneEffect
import com.drarano.tune.TuneJournalLine
import com.drarano.tune.TuneLiftWork
import com.drarano.tune.TuneNetworkSource
import com.drarano.tune.TuneTestGate
import com.drarano.tune.TuneTexts
import com.drarano.tune.TuneWorkPorts
import com.drarano.tune.TunnelAfter

// Service-side ports of the tune work.
internal class TunePortsAdapter(private val service: TunVpnService) : TuneWorkPorts {
    override fun testRunning(): Boolean = TuneTestGate.running

    override fun dropSupervision() {
        // Fence off the pending supervision start; the flag writes run on main.
        service.tuneStartSeq = service.acceptedStartSeq
        service.mainHandler.post {
            service.stopV2Recovery()
            service.expectingRestart = false
            service.cancelDozeWatchdog()
        }
    }

    override fun engineUp(): Boolean = TunVpnService.isRunning()

    override fun startRefused() {
        // The claim count and start id are captured now. If a new foreground claim arrived, the
        // engine came up, or the tune host is running by the time the post runs, the service keeps
        // foreground and logs how many claims arrived instead of stopping.
        val claimsAtFinal = service.tuneForegroundClaim
        val startId = service.tuneStartId
        service.mainHandler.post {
            if (service.foregroundClaims != claimsAtFinal || TunVpnService.isRunning()
                || service.tuneHost.running
            ) {
                DiagLog.info(
                    "tune.start_refused_kept_foreground",
                    "claims_since" to (service.foregroundClaims - claimsAtFinal),
                    "running" to TunVpnService.isRunning(),
                )
                return@post
            }
            // The notification is removed before stopSelf(startId), which only stops the service
            // if startId is still its latest start.
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
            service.stopSelf(startId)
        }
    }

    override fun quietGap() {
        // This is the same stop call as a DOWN verdict after a held connect, tagged tune_gap
        // instead.
        service.postToMode("tune_gap") { service.stopAll(false, "tune_gap", userWanted = false) }
    }

    override fun lift(seq: Int, work: TuneLiftWork, document: MihomoLaunchDocument.Outcome) {
        // Identity writes and the lift itself run on main; a work retired meanwhile is dropped.
        val entry = work.owner
        // Lets the work re-run this same lift.
        work.relift = { lift(seq, work, document) }
        service.mainHandler.post {
            if (work.retired) {
                DiagLog.info("tune.lift_retired", "entry_id" to entry.id, "at" to "command")
                return@post
            }
            // The identity fields are set before liftMihomo, so they already name this entry while
            // it runs.
            TunVpnService.runningEntryName = entry.name
            service.currentEntryId = entry.id
            service.setMaskingFailoverToOff(false)
            // This stays null unless the outcome is a Document; in that case the builder lambda
            // below throws instead.
            val yaml = (document as? MihomoLaunchDocument.Outcome.Document)?.yaml
            val snapshot = work.snapshot
            service.liftMihomo(
                "tune:${entry.id}:$seq${if (work.shareSuppression != null) ":share" else ""}",
                {
                    service.buildMihomoDocument(
                        yaml ?: throw TuneDocumentUnbuildable((document as MihomoLaunchDocument.Outcome.Unbuildable).status),
                        entry.id,
                        TunVpnService.TUNE_NO_TEST_CREDS,
                        snapshot,
                        work.shareSuppression != null,
                    )
                },
                yaml, entry.id,
                preWarm = false,
                TunVpnService.TUNE_NO_TEST_CREDS,
                snapshot,
                work,
                shareSuppressed = work.shareSuppression,
            )
        }
    }

    /**
     * Any exception from the engine call, or a missing engineService, becomes null, which is
     * handed to decode as it is.
     */
    override fun readFact(tag: String): MihomoLib.HandshakeFact =
        MihomoLib.HandshakeFact.decode(runCatching { service.engineService?.wireguardHandshakeFact(tag) }.getOrNull())

    override fun networkSource(): TuneNetworkSource? {
        // This returns null when the system service is not a ConnectivityManager; otherwise each
        // call builds a fresh NetworkSelector wrapper.
        val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        return object : TuneNetworkSource {
            // Callbacks are swapped in by start; until then the selector's beats go nowhere.
            private var onSettled: () -> Unit = {}
            private var onLost: () -> Unit = {}
            /**
             * The lambdas read the fields at call time, so callbacks installed by start take
             * effect without rebuilding the selector; the three onSettled arguments are discarded.
             */
            private val selector = NetworkSelector(
                cm, protect = { service.protect(it) },
                onSettled = { _, _, _ -> onSettled() },
                onLost = { onLost() },
            )
            override val lostDebounceMs: Long get() = selector.lostDebounceMs
            override fun currentBestPresent() = selector.currentBest() != null
            override fun start(onSettled: () -> Unit, onLost: () -> Unit) {
                // The callbacks are swapped in before selector.start, so the first beats already
                // reach them.
                this.onSettled = onSettled
                this.onLost = onLost
                selector.start()
            }
            override fun stop() = selector.stop()
        }
    }

    override fun progress(text: String) =
        service.publishStatus(text, TunVpnService.StatusOrigin.TUNE_PROGRESS)

    override fun journal(line: TuneJournalLine) =
        DiagLog.info(line.event, *line.fields.toTypedArray())

    override fun verdict(verdict: TuneEffect.Verdict, snapshot: ConfigSnapshot) {
        // When TuneTexts gives a null message, nothing is published, but the tunnel checks below
        // still run.
        TuneTexts.message(verdict, snapshot.entry.name)?.let { service.publishTuneVerdict(it) }
        // Tell the user the tunnel ended.
        if (verdict.row.tunnel == TunnelAfter.ENDED_BY_SYSTEM) {
            service.broadcast("Отключено")
        }
        // Tunnel up: hand the entry over to supervision.
        if (verdict.row.tunnel == TunnelAfter.UP) {
            // This passes the current tuneStartSeq, which dropSupervision may have overwritten
            // with acceptedStartSeq.
            service.handOverToSupervision(snapshot, service.tuneStartSeq)
        }
        // Tunnel down: a held connect stops with explicit flags, anything else with the defaults.
        if (verdict.row.tunnel == TunnelAfter.DOWN) {
            if (service.finalHeldIsConnect()) {
                service.postToMode("tune_verdict") {
                    service.stopAll(false, "tune_verdict", userWanted = false)
                }
            } else {
                service.postToMode("tune_verdict") { service.stopAll(reason = "tune_verdict") }
            }
        }
    }

    override fun afterVerdict(effect: TuneEffect) {
        when (effect) {
            is TuneEffect.ExecuteCommand -> {
                // The held command runs on main.
                val cmd = service.takeHeldCommand(effect.command)
                // When takeHeldCommand yields null, only the command's class name is logged and
                // nothing is posted.
                if (cmd == null) {
                    DiagLog.error(
                        "tune.command_lost",
                        "command" to effect.command::class.java.simpleName,
                    )
                    return
                }
                service.mainHandler.post { service.executeHeldCommand(cmd) }
            }
            // A deletion needs nothing here beyond the log entry; any other effect is ignored.
            TuneEffect.ApplyDeletion -> {
                DiagLog.info("tune.deletion_applied")
            }
            else -> {}
        }
    }
}
