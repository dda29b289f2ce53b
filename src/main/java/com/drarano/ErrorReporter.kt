package com.drarano

import android.content.Context
import android.util.Log

import com.drarano.db.AppDatabase
import com.drarano.db.ErrorReport
import com.drarano.db.SettingsStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Saves a VPN error to Room, prunes old reports and logs the pending unsent ones.
 */
object ErrorReporter {

    private const val TAG = "ErrorReporter"
    /**
     * SupervisorJob keeps one failed report from cancelling the scope for later reports.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Records an error. Safe to call from any thread.
     *
     * @param engine  Engine short name.
     * @param type    Short category of the error.
     * @param message Human-readable description included in the report.
     * @param details Optional raw technical info.
     */
    fun report(
        context: Context,
        type: String,
        engine: String,
        message: String,
        details: String? = null,
    ) {
        // Returns at once; saving, pruning and logging run later on the IO dispatcher.
        scope.launch {
            try {
                val db = AppDatabase.get(context)
                db.errorReportDao().insert(
                    ErrorReport(
                        type      = type,
                        engine    = engine,
                        message   = message,
                        details   = details,
                        deviceId  = SettingsStore.deviceId(context),
                    ),
                )
                // Pruning runs after every insert, so it also covers the report just added.
                db.errorReportDao().prune()
                trySendPending(db)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save error report", e)
            }
        }
    }

    private suspend fun trySendPending(db: AppDatabase) {
        // Reports are never marked sent here, so the same ones are listed again on the next
        // report.
        val pending = db.errorReportDao().getUnsent()
        if (pending.isEmpty()) return
        // Only the newest unsent report is logged in detail; the rest appear only in the count.
        val last = pending.last()
        Log.d(TAG, "API stub — ${pending.size} unsent report(s). Latest: [${last.type}/${last.engine}] ${last.message}")
    }
}
