/*
 * Robolectric tests that the quick-settings tile, a widget row tap and the boot broadcast each
 * queue a start for TunVpnService that carries the expected entry id. Each test inserts configs
 * with entry(), fires its trigger, and reads the queued start with nextStart. deliver then feeds
 * that start to a ServiceController held in service, along with any starts the service sends
 * itself, until TunVpnService.isRunning changes. setUp clears the database, prepares the host VPN
 * platform and empties the started-service queue; tearDown destroys whatever service deliver
 * built.
 */
package com.drarano.widget

import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.drarano.R
import com.drarano.TunVpnService
import com.drarano.VpnTileService
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.Engine
import com.drarano.db.SettingsStore
import com.drarano.vpn.ShadowTunBuilder
import com.drarano.vpn.ShadowTunDescriptor
import com.drarano.vpn.hostVpnPlatform
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The quick-settings tile, the home-screen widget and boot autostart, each starting [TunVpnService]. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunDescriptor::class])
class TileWidgetBootTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.get(app)
    /**
     * Null until the first deliver builds the service; later intents reuse this controller.
     * startId grows by one per startCommand, so each start gets a new id.
     */
    private var service: ServiceController<TunVpnService>? = null
    private var startId = 0

    @Before
    fun setUp() {
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        hostVpnPlatform(app)
        // Each nextStartedService call removes one queued start. Draining here keeps starts left
        // over from setup or earlier tests from being mistaken for this test's start.
        while (shadowOf(app).nextStartedService != null) Unit
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    private fun entry(name: String, port: Int) = runBlocking {
        db.configDao().insert(
            ConfigEntry(
                name = name, type = ConfigType.SINGLE_URL, engine = Engine.XRAY,
                rawContent = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:$port?encryption=none&security=none&type=tcp#$name",
            ),
        )
    }

    /** Waits for the next start sent to the service (the connect runs off the main thread). */
    private fun nextStart(): Intent {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // The main looper advances 20 ms of simulated time, while the 10 ms sleep below gives
            // the background connect real time to run. Together they poll until the start is
            // queued or the 15 s deadline fails the test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            shadowOf(app).nextStartedService?.let { return it }
            if (System.currentTimeMillis() > end) fail("no service start")
            Thread.sleep(10)
        }
    }

    /** Hands [intent] to the service, then the starts it sends itself, until it is running (or stopped). */
    private fun deliver(intent: Intent) {
        val stopping = intent.action == TunVpnService.ACTION_STOP
        var next: Intent? = intent
        val end = System.currentTimeMillis() + 15_000
        // A start loops while isRunning is false, and ACTION_STOP loops while it is true. Either
        // way the loop exits once the state flips.
        while (TunVpnService.isRunning() == stopping) {
            next?.let {
                startId++
                service = service?.withIntent(it)?.startCommand(0, startId)
                    ?: Robolectric.buildService(TunVpnService::class.java, it).create().startCommand(0, startId)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Polling removes the intent from the queue. Starts aimed at other components are
            // dropped, and only those for TunVpnService are fed back.
            next = shadowOf(app).nextStartedService?.takeIf { it.component?.className == TunVpnService::class.java.name }
            // On timeout, the failure lists every status string the service has broadcast so far.
            if (System.currentTimeMillis() > end) fail("service did not follow ${intent.action}: " + shadowOf(app).broadcastIntents.filter { it.action == TunVpnService.ACTION_STATUS }.map { it.getStringExtra(TunVpnService.EXTRA_STATUS) })
            Thread.sleep(10)
        }
    }

    @Test
    fun tileClickStartsSelectedConfigAndSecondClickStops() {
        entry("A", 8441)
        val b = entry("B", 8442)
        // B is the last connected entry, so the tile is expected to start B rather than A, the
        // first row.
        SettingsStore.setLastConnectedEntryId(app, b)
        val tile = Robolectric.setupService(VpnTileService::class.java)

        tile.onClick()
        val start = nextStart()
        assertEquals(b, start.getLongExtra(TunVpnService.EXTRA_ENTRY_ID, -1))
        deliver(start)

        // The service is running now, so this click is expected to send ACTION_STOP.
        tile.onClick()
        val stop = nextStart()
        assertEquals(TunVpnService.ACTION_STOP, stop.action)
        deliver(stop)
    }

    @Test
    fun placedWidgetListsConfigsAndRowClickConnectsThatEntry() {
        entry("A", 8441)
        val b = entry("B", 8442)
        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ShimmerWidgetProvider::class.java, R.layout.widget_shimmer)

        val factory = Robolectric.setupService(ShimmerWidgetService::class.java)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        factory.onDataSetChanged()
        // The launcher marks the rows it gets from the factory as collection items.
        val rows = (0 until factory.count).map {
            // The flag is added before apply, which inflates the row into a throwaway FrameLayout.
            factory.getViewAt(it).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, FrameLayout(app))
        }
        // Rows come back in insertion order.
        assertEquals(listOf("A", "B"), rows.map { it.findViewById<TextView>(R.id.widget_item_name).text.toString() })

        // A row tap sends the list's template with the row's fill-in, as the launcher does.
        val list = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById<View>(R.id.widget_list)
        val row = rows[1].findViewById<View>(R.id.widget_item_root)
        // The row's fill-in is read from the view tag whose id is the framework's "fillInIntent"
        // resource, looked up by name.
        val fillIn = row.getTag(app.resources.getIdentifier("fillInIntent", "id", "android")) as RemoteViews.RemoteResponse
        (list.tag as PendingIntent).send(app, 0, fillIn.getLaunchOptions(row).first)
        assertEquals(b, nextStart().getLongExtra(TunVpnService.EXTRA_ENTRY_ID, -1))
    }

    @Test
    fun bootStartsTheServiceOnlyWithAutostartOn() {
        // With autostart off, idle() lets the receiver run, and no start may follow. With it on,
        // the start must name A.
        val a = entry("A", 8441)
        SettingsStore.setAutostartOnBoot(app, false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        SettingsStore.setAutostartOnBoot(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(a, nextStart().getLongExtra(TunVpnService.EXTRA_ENTRY_ID, -1))
    }
}
