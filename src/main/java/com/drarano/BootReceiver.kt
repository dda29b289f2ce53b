/*
 * Runs three cheap checks on the calling thread (action, autostart setting, VPN consent), then
 * hands the slow connect work to a shared IO coroutine. The rules engine is always tried first,
 * and AutoConnector runs only when that outcome is not one of three named results. goAsync keeps
 * the broadcast open until the finally block calls finish, so the background work can outlive
 * onReceive.
 */
package com.drarano

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.drarano.db.SettingsStore
import com.drarano.engine.LiftSnapshotChoice
import com.drarano.engine.NetworkRulesEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Starts a connection automatically on device boot when the autostartOnBoot
 * setting is on. The configured NetworkRulesEngine rule set is applied first;
 * if no rule takes effect, the last-used config is started.
 *
 * Skipped when VPN consent is still missing, since it cannot be requested
 * from a background receiver.
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"
        /**
         * The scope lives in the companion, so it outlives each short-lived receiver instance, and
         * the SupervisorJob keeps one failed launch from cancelling the scope for later boots.
         */
        private val SCOPE = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action != Intent.ACTION_BOOT_COMPLETED) {
            return
        }
        // The application context is captured because the coroutine keeps using it after onReceive
        // returns.
        val appCtx = context.applicationContext

        if (!SettingsStore.autostartOnBoot(appCtx)) {
            Log.i(TAG, "autostartOnBoot is off — ignoring $action")
            return
        }

        if (VpnConsent.required(appCtx, SettingsStore.connectionMode(appCtx))) {
            Log.w(TAG, "VPN consent missing — cannot autostart from boot")
            return
        }

        // This must be called before onReceive returns, and finish must be called exactly once.
        val pending = goAsync()
        SCOPE.launch {
            try {
                val ruleAction = try {
                    NetworkRulesEngine.applyForCurrent(appCtx)
                } catch (e: Exception) {
                    Log.w(TAG, "rules apply failed", e)
                    NetworkRulesEngine.Action.NO_RULES
                }
                // These three outcomes end the work with only a log line, and every other value,
                // NO_RULES included, falls through to AutoConnector.
                when (ruleAction) {
                    NetworkRulesEngine.Action.SWITCHED,
                    NetworkRulesEngine.Action.SAME_RULE,
                    NetworkRulesEngine.Action.DISCONNECTED -> {
                        Log.i(TAG, "boot autostart via rules engine: $ruleAction")
                    }
                    else -> {
                        val result = AutoConnector.start(
                            appCtx,
                            AutoConnector.SnapshotRoute.Entry(LiftSnapshotChoice.LiftEntry.BOOT_AUTOSTART),
                        )
                        Log.i(TAG, "boot autostart via last-used: $result")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "boot autostart failed", e)
            } finally {
                // Because this is in finally, the pending broadcast is released on success, on a
                // logged failure and on cancellation alike.
                pending.finish()
            }
        }
    }
}
