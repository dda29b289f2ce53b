package com.drarano

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log

import com.drarano.db.SettingsStore
import com.drarano.engine.LiftSnapshotChoice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Quick Settings tile: shows the connection state and toggles it. Stop is sent to [TunVpnService]
 * as an intent; start runs [AutoConnector] in the background, or goes through a foreground
 * activity when proxy-only mode lacks the VPN consent ([VpnConsent.tileNeedsForeground]).
 */
class VpnTileService : TileService() {
    private val TAG = "VpnTile"

    /** The start launched by the last [onClick]; written from the main thread, hence @Volatile. */
    @Volatile
    internal var connectJob: Job? = null

    /** Guards against repeated registerReceiver in onStartListening. */
    private var registered = false

    private val statusReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                Log.d(TAG, "status broadcast — refreshing (isRunning=${TunVpnService.isRunning()})")
                refresh()
            }
        }

    override fun onStartListening() {
        super.onStartListening()
        Log.d(TAG, "onStartListening — isRunning=${TunVpnService.isRunning()}")
        // The flag makes registration happen once per listening period. onStopListening clears it,
        // so the next onStartListening registers again.
        if (!registered) {
            // status broadcasts come from this app itself, so the receiver is not exported (33+)
            val filter = IntentFilter("com.drarano.STATUS")
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(statusReceiver, filter, RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(statusReceiver, filter)
            }
            registered = true
        }
        // Refresh even when already registered, because broadcasts sent while not listening were
        // never received.
        refresh()
    }

    /** Listening stopped (shade closed) — status broadcasts are no longer needed. */
    override fun onStopListening() {
        if (registered) {
            // unregisterReceiver throws if the receiver is not registered. The flag is reset
            // either way.
            runCatching { unregisterReceiver(statusReceiver) }
            registered = false
        }
        super.onStopListening()
    }

    override fun onTileAdded() {
        super.onTileAdded()
        refresh()
    }

    /**
     * Toggle: when running, sends the stop intent with the "tile" origin; otherwise either
     * lifts the start through [TileConnectActivity] (proxy-only without VPN consent) or
     * starts [AutoConnector] on the IO dispatcher.
     */
    override fun onClick() {
        super.onClick()
        // The toggle direction comes from the service state at click time, not from the state the
        // tile shows.
        if (TunVpnService.isRunning()) {
            Intent(this, TunVpnService::class.java).also {
                it.action = "com.drarano.STOP"
                it.putExtra("stop_origin", "tile")
            }.also { runCatching { startService(it) } }
        } else if (VpnConsent.tileNeedsForeground(this, SettingsStore.connectionMode(this))) {
            // proxy-only without VPN consent: the start has to be lifted through a foreground activity
            Log.d(TAG, "tile: proxy-only without VPN consent, lifting via foreground trampoline")
            launchTrampoline()
        } else {
            // The application context is captured because the GlobalScope job can outlive this
            // service instance.
            val appCtx = applicationContext
            // Each click overwrites the job. An earlier start is not cancelled here.
            connectJob =
                GlobalScope.launch(Dispatchers.IO) {
                    when (val result =
                        AutoConnector.start(appCtx, AutoConnector.SnapshotRoute.Entry(LiftSnapshotChoice.LiftEntry.USER_CONNECT_TILE))) {
                        is AutoConnector.Result.Started ->
                            Log.d(TAG, "tile: auto-connect started")
                        AutoConnector.Result.NeedsConsent -> {
                            Log.d(TAG, "tile: VPN consent missing, opening MainActivity")
                            // Switch to Main so the activity start runs on the main thread, not
                            // the IO worker.
                            withContext(Dispatchers.Main) { launchMainForConsent() }
                        }
                        is AutoConnector.Result.Failure ->
                            Log.w(TAG, "tile: auto-connect failed: ${result.reason}")
                        is AutoConnector.Result.Yielded -> {}
                    }
                }
        }
    }

    /** Opens [TileConnectActivity] in a new task, hidden from recents and without animation. */
    private fun launchTrampoline() {
        val intent =
            Intent(this, TileConnectActivity::class.java).apply {
                // NEW_TASK is needed because this starts an activity from a service context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION
            }
        startAndCollapse(intent)
    }

    /**
     * Consent is still missing: open MainActivity with the auto-connect action, where the
     * consent prompt is shown, and collapse the shade.
     */
    private fun launchMainForConsent() {
        val intent =
            Intent(this, MainActivity::class.java).apply {
                action = "com.drarano.ACTION_AUTO_CONNECT"
                // SINGLE_TOP reuses a MainActivity already on top, delivering the intent via
                // onNewIntent.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            }
        startAndCollapse(intent)
    }

    @Suppress("DEPRECATION")
    private fun startAndCollapse(intent: Intent) {
        // Both callers use request code 0. Their intents target different activities, so they get
        // separate PendingIntents.
        if (Build.VERSION.SDK_INT >= 34) {
            // android 34+: startActivityAndCollapse needs a PendingIntent
            val pending =
                PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or
                        PendingIntent.FLAG_UPDATE_CURRENT,
                )
            startActivityAndCollapse(pending)
        } else {
            startActivityAndCollapse(intent)
        }
    }

    private fun refresh() {
        // qsTile is null when the tile is not bound, so there is nothing to update.
        val tile = qsTile ?: return
        val running = TunVpnService.isRunning()
        if (running) {
            tile.state = Tile.STATE_ACTIVE
            // label = running entry name; the lockdown warning takes precedence over the caption
            val extras = TunVpnService.lastStatusExtras
            // The lockdown warning wins over the caption. If both are null, the tile has no
            // subtitle text.
            val ineligible = extras?.lockdownWarning ?: extras?.caption
            // Proxy-only is inferred from the modeLabel extra, not from the stored settings.
            val proxyOnly = extras?.modeLabel != null
            val entryName = TunVpnService.runningEntryName?.takeIf { it.isNotBlank() }
            if (Build.VERSION.SDK_INT >= 29) {
                if (entryName == null && ineligible == null) {
                    tile.label = "Shimmer"
                    tile.subtitle = null
                } else {
                    // For example, entry "X" with no warning gives label "X" and subtitle
                    // "Shimmer". No entry with caption "c" gives label "Shimmer" and subtitle "c".
                    tile.label = entryName ?: "Shimmer"
                    tile.subtitle = ineligible ?: "Shimmer"
                }
            } else {
                // no subtitle below 29: the warning or caption goes into the label
                tile.label =
                    extras?.lockdownWarning
                        ?: extras?.caption?.let { "${entryName ?: "Shimmer"} · $it" }
                        ?: entryName
                        ?: "Shimmer"
            }
            // a lockdown warning replaces the regular description
            tile.contentDescription =
                extras?.lockdownWarning ?: "${if (proxyOnly) "Shimmer, только прокси" else "Shimmer VPN"}: " +
                    (entryName ?: "активен")
        } else {
            tile.state = Tile.STATE_INACTIVE
            val idleWarning = TunVpnService.lastStatusExtras?.lockdownWarning
            if (Build.VERSION.SDK_INT >= 29) {
                tile.label = "Shimmer"
                // A null subtitle clears any warning left over from the running state.
                tile.subtitle = idleWarning
            } else {
                // no subtitle below 29: the warning goes into the label
                tile.label = idleWarning ?: "Shimmer"
            }
            tile.contentDescription = idleWarning ?: "Shimmer VPN выключен"
        }
        // The setters only change the local Tile. Nothing is shown until updateTile.
        tile.updateTile()
    }
}
