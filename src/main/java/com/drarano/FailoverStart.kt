package com.drarano

import android.content.Context

// Failover restart onto a sibling entry. A yielded start does nothing; any
// result other than Started is counted, logged and shown as reconnecting.
internal suspend fun failoverStart(ctx: Context, siblingId: Long, svc: TunVpnService, ticket: TunVpnService.AutomationTicket) {
    val result = AutoConnector.startById(ctx, siblingId, AutoConnector.SnapshotRoute.Failover(svc.pendingLiftSnapshot, svc.liftShareSuppression), false, svc.automationGate(ticket))
    when {
        // A yielded start is left without counting, logging or a status update.
        result is AutoConnector.Result.Yielded -> { }
        result is AutoConnector.Result.Started -> svc.noteRestartDispatched()
        else -> {
            // Every result other than Started or Yielded counts as a failover dead end.
            RecoveryCounters.inc(svc, "recovery.failover_dead_end")
            // A result class without a simple name is logged as an empty string.
            DiagLog.error(
                "connectivity.failover.failed",
                "id" to siblingId, "result" to (result::class.simpleName ?: ""),
                "gen" to svc.recoveryGeneration, "recovery" to "safety_net",
            )
            // The broadcast and the notification show the same reconnecting text.
            svc.broadcast("Переподключение…"); svc.updateNotification("Переподключение…")
        }
    }
}
