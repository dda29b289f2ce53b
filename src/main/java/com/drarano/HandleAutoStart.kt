package com.drarano

import android.util.Log
import com.drarano.engine.LiftSnapshotChoice

// Auto-start of the chosen entry. A start that does not succeed, or throws,
// falls back to stopping the service.
internal suspend fun handleAutoStart(autostartEntry: LiftSnapshotChoice.LiftEntry, service: TunVpnService, ticket: TunVpnService.AutomationTicket) {
    try {
        val result = AutoConnector.start(service, AutoConnector.SnapshotRoute.Entry(autostartEntry), service.automationGate(ticket))
        // Every result is logged, including Started.
        DiagLog.info("service.autostart.result", "result" to result.toString())
        // The fallback stop runs only while this ticket may still act, on both the failure path
        // and the exception path.
        if (result !is AutoConnector.Result.Started && service.automationMayAct(ticket, "fallback_stop")) {
            service.stopAll(false, "autostart_failed")
        }
    } catch (e: Exception) {
        Log.e("TunVpnService", "auto-start failed", e)
        // Fall back to stop only while the ticket may still act.
        if (service.automationMayAct(ticket, "fallback_stop")) service.stopAll(false, "autostart_failed")
    }
}
