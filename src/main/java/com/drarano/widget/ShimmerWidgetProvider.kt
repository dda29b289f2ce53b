/*
 * Draws each placed widget from TunVpnService's running state and handles two broadcasts of its
 * own: a toggle that stops the service or auto-connects, and a row tap that connects one entry by
 * id. render builds the RemoteViews for one widget id, with PendingIntents keyed by that id and a
 * list fed by ShimmerWidgetService. onUpdate and refreshAll both push render's result and then
 * reload the list. Broadcast work goes through launch, which holds the broadcast open with goAsync
 * while a coroutine on the shared IO scope runs it; a result that needs consent opens
 * MainActivity.
 */
package com.drarano.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import com.drarano.AutoConnector
import com.drarano.MainActivity
import com.drarano.R
import com.drarano.TunVpnService
import com.drarano.engine.LiftSnapshotChoice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Home-screen widget: status line, the running server, a connect/disconnect pill and the list of
 * connectable entries ([ShimmerWidgetService] → [ShimmerWidgetFactory]). A row tap connects that
 * entry.
 */
class ShimmerWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Each placement is rendered on its own, then the list adapters of all of them are told to
        // reload, so status and rows refresh together.
        for (id in appWidgetIds) appWidgetManager.updateAppWidget(id, render(context, id))
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Only the two own actions are handled here; every other action, the system's update
        // broadcast included, goes to the base class, which dispatches onUpdate and the other
        // callbacks.
        when (intent.action) {
            ACTION_TOGGLE -> launch(context) { appCtx ->
                if (TunVpnService.isRunning()) {
                    appCtx.startService(
                        Intent(appCtx, TunVpnService::class.java)
                            .setAction("com.drarano.STOP")
                            .putExtra("stop_origin", "widget"),
                    )
                } else {
                    // When nothing runs, AutoConnector chooses the entry itself; onResult only
                    // matters when consent is missing.
                    onResult(appCtx, AutoConnector.start(appCtx, AutoConnector.SnapshotRoute.Entry(LiftSnapshotChoice.LiftEntry.USER_CONNECT_WIDGET)))
                }
            }
            ACTION_CONNECT_ENTRY -> {
                // -1 is the default for an intent that carried no row id.
                val entryId = intent.getLongExtra(EXTRA_ENTRY_ID, -1L)
                // A missing or negative id returns before launch, so no goAsync is taken and no
                // coroutine starts.
                if (entryId < 0) return
                launch(context) { appCtx ->
                    onResult(
                        appCtx,
                        AutoConnector.startById(
                            appCtx, entryId,
                            AutoConnector.SnapshotRoute.Entry(LiftSnapshotChoice.LiftEntry.USER_CONNECT_WIDGET),
                            true,
                        ),
                    )
                }
            }
            else -> super.onReceive(context, intent)
        }
    }

    /** Runs [block] past onReceive; the broadcast stays open until it ends. */
    private fun launch(context: Context, block: suspend (Context) -> Unit) {
        // The block gets the application context, which outlives this receiver call.
        val appCtx = context.applicationContext
        // The PendingResult keeps the broadcast open past onReceive; finally finishes it once,
        // whether block returns or throws.
        val pending = goAsync()
        SCOPE.launch {
            try {
                block(appCtx)
            } catch (e: Exception) {
                // Failures are logged and swallowed, so one failed tap cannot cancel the shared
                // scope.
                Log.w(TAG, "widget action failed", e)
            } finally {
                pending?.finish()
            }
        }
    }

    private fun onResult(ctx: Context, result: AutoConnector.Result) {
        // Every result is logged; only NeedsConsent leads to further work.
        Log.d(TAG, "widget connect: $result")
        // The consent prompt needs an activity.
        if (result is AutoConnector.Result.NeedsConsent) {
            ctx.startActivity(
                Intent(ctx, MainActivity::class.java).apply {
                    action = "com.drarano.ACTION_AUTO_CONNECT"
                    // NEW_TASK is needed to start an activity from a non-activity context;
                    // SINGLE_TOP reuses a MainActivity already on top instead of stacking another.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                },
            )
        }
    }

    companion object {
        private const val TAG = "ShimmerWidget"
        const val ACTION_TOGGLE = "com.drarano.widget.TOGGLE"
        const val ACTION_CONNECT_ENTRY = "com.drarano.widget.CONNECT_ENTRY"

        /** Fill-in extra of a list row (see [ShimmerWidgetFactory]). */
        const val EXTRA_ENTRY_ID = "widget_entry_id"

        /**
         * Each broadcast gets a new provider instance, so the scope lives in the companion and is
         * shared by all of them.
         */
        private val SCOPE = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Redraws every placed widget and reloads its list. */
        fun refreshAll(ctx: Context) {
            // Returns without work when there is no manager or no widget is placed.
            val mgr = AppWidgetManager.getInstance(ctx) ?: return
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, ShimmerWidgetProvider::class.java))
            if (ids.isEmpty()) return
            for (id in ids) mgr.updateAppWidget(id, render(ctx, id))
            mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_list)
        }

        private fun render(ctx: Context, widgetId: Int): RemoteViews {
            // Read once so the status, server and pill labels all agree.
            val running = TunVpnService.isRunning()
            val rv = RemoteViews(ctx.packageName, R.layout.widget_shimmer)
            rv.setTextViewText(R.id.widget_status, if (running) "Подключено" else "Отключено")
            // The server name shows only while running and non-blank; otherwise a dash, so a name
            // left from a stopped service never shows.
            rv.setTextViewText(
                R.id.widget_server,
                TunVpnService.runningEntryName?.takeIf { running && it.isNotBlank() } ?: "—",
            )
            rv.setTextViewText(R.id.widget_toggle, if (running) "Отключить" else "Подключить")
            rv.setInt(
                R.id.widget_toggle,
                "setBackgroundResource",
                if (running) R.drawable.widget_pill_disconnect else R.drawable.widget_pill_connect,
            )
            // The widget id as request code gives each placement its own PendingIntent; the
            // intents are otherwise equal and FLAG_UPDATE_CURRENT would make placements share one.
            rv.setOnClickPendingIntent(
                R.id.widget_toggle,
                PendingIntent.getBroadcast(
                    ctx, widgetId,
                    Intent(ctx, ShimmerWidgetProvider::class.java).setAction(ACTION_TOGGLE),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )

            // One factory per placement: the data URI keeps the service intents of placements apart.
            val serviceIntent = Intent(ctx, ShimmerWidgetService::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            // Extras do not count when intents are compared, so the intent, widget id included, is
            // written into its data URI to make each placement's intent differ.
            serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
            @Suppress("DEPRECATION")
            rv.setRemoteAdapter(R.id.widget_list, serviceIntent)
            // Shown in place of the list when the factory reports no rows.
            rv.setEmptyView(R.id.widget_list, R.id.widget_empty)
            // The row's fill-in intent adds the entry id, so the template must stay mutable.
            rv.setPendingIntentTemplate(
                R.id.widget_list,
                PendingIntent.getBroadcast(
                    ctx, widgetId,
                    Intent(ctx, ShimmerWidgetProvider::class.java).setAction(ACTION_CONNECT_ENTRY),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            return rv
        }
    }
}
