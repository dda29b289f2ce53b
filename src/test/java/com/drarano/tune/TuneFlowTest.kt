/*
 * Robolectric tests of auto-tune run end to end through TunVpnService, with the VPN platform
 * shadowed by ShadowTunBuilder and ShadowTunDescriptor. setUp empties the database, calls
 * hostVpnPlatform and turns endpoint DNS resolution off, so the peer name reaches the core
 * unresolved. One test starts a tune from a config's popup menu and waits for the verdict notice
 * on the main screen. The other makes every core start fail and checks that a failed connect, with
 * tune-on-failure on, broadcasts a verdict. Both give the start intent the app sent to a service
 * built by Robolectric, and destroy that service afterwards.
 */
package com.drarano.tune

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.drarano.AutoConnector
import com.drarano.EngineService
import com.drarano.MainActivity
import com.drarano.MihomoLib
import com.drarano.R
import com.drarano.TunVpnService
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.EndpointDnsSettings
import com.drarano.db.Engine
import com.drarano.db.SettingsStore
import com.drarano.engine.LiftSnapshotChoice
import com.drarano.profiles.rows
import com.drarano.profiles.waitFor
import com.drarano.profiles.waitUntil
import com.drarano.vpn.ShadowTunBuilder
import com.drarano.vpn.ShadowTunDescriptor
import com.drarano.vpn.hostVpnPlatform
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu

/** Auto-tune started from the main screen's menu item and run by the service against the stand-in core. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunDescriptor::class])
class TuneFlowTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use asks AppDatabase.get for the database instead of holding one in a
     * field.
     */
    private val db get() = AppDatabase.get(app)

    @Before
    fun setUp() {
        // Runs on a separate thread and is joined, so the clear happens off the main thread and is
        // finished before the test body starts.
        thread { db.clearAllTables() }.join()
        hostVpnPlatform(app)
        // Endpoint names go to the core unresolved; the stand-in core has no resolver.
        EndpointDnsSettings.save(app, EndpointDnsSettings.State(masterEnabled = false))
    }

    @Test
    fun menuItemTunesAnAwgConfigAndTheNoticeShowsTheVerdict() {
        runBlocking { db.configDao().insert(ConfigEntry(name = "AWG", type = ConfigType.RAW_CONFIG, engine = Engine.AUTO, rawContent = AWG_CONF)) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // waitFor polls until the single row titled AWG shows up in the list; clicking it opens
        // the popup menu read next.
        waitFor { main.findViewById<RecyclerView>(R.id.rv_configs).rows(R.id.tv_group_name) { it == "AWG" }.singleOrNull() }.performClick()
        val menu = waitFor { ShadowPopupMenu.getLatestPopupMenu() }.menu
        // The item is found by its visible title, not a fixed index, then performed as if tapped.
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == main.getString(R.string.tune_menu_item) }.itemId, 0)

        // The menu action sends a start intent that must carry ACTION_TUNE, and the service is
        // built from that same intent.
        val start = waitFor { shadowOf(app).nextStartedService }
        assertEquals(TunVpnService.ACTION_TUNE, start.action)
        // The first command gets startId 1; the finally block destroys the service even if a wait
        // below times out.
        val service = Robolectric.buildService(TunVpnService::class.java, start).create().startCommand(0, 1)
        try {
            // Allows up to 20 seconds for the notice to become visible, then checks the config
            // name and the v4Dns text for the endpoint host awg.example.
            waitUntil(20_000) { main.findViewById<View>(R.id.tune_verdict_notice).visibility == View.VISIBLE }
            assertEquals("AWG", main.findViewById<TextView>(R.id.tv_tune_verdict_name).text.toString())
            assertEquals(TuneTexts.v4Dns("awg.example"), main.findViewById<TextView>(R.id.tv_tune_verdict_text).text.toString())
            // After the verdict both the service and the mihomo core must be stopped.
            waitUntil { !TunVpnService.isRunning() }
            assertFalse(MihomoLib.mihomoIsRunning())
        } finally {
            service.destroy()
        }
    }

    @Test
    fun failedConnectStartsATuneWhenGeneralSettingsAskForIt() {
        // Turns on the setting this test relies on to start a tune after the connect fails.
        SettingsStore.setTuneOnFailedConnect(app, true)
        // The core refuses every document: the connect fails, and so does every lift of the tune.
        EngineService.cores = object : EngineService.EngineCores {
            override fun xray(assetPath: String, tunFd: Int?, configJson: String) = "refused"
            override fun mihomo(homeDir: String, tunFd: Int?, configYaml: String) = "refused"
        }
        val id = runBlocking { db.configDao().insert(ConfigEntry(name = "AWG", type = ConfigType.RAW_CONFIG, engine = Engine.AUTO, rawContent = AWG_CONF)) }
        // The connect takes the main-screen user route, the same route the connection tests use.
        val route = AutoConnector.SnapshotRoute.Entry(LiftSnapshotChoice.LiftEntry.USER_CONNECT_MAIN_SCREEN)
        assertEquals(AutoConnector.Result.Started, runBlocking { AutoConnector.startById(app, id, route) })
        // The service gets the intent AutoConnector sent; the tune that follows the failure is
        // seen only through its broadcasts.
        val service = Robolectric.buildService(TunVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        try {
            // The first broadcast carrying EXTRA_TUNE_VERDICT_TEXT supplies the verdict, and V5 is
            // expected when every lift is refused.
            val verdict = waitFor(20_000) {
                shadowOf(app).broadcastIntents.firstNotNullOfOrNull { it.getStringExtra(TunVpnService.EXTRA_TUNE_VERDICT_TEXT) }
            }
            assertEquals(TuneTexts.V5, verdict)
        } finally {
            service.destroy()
            // Restores the default cores so later tests do not inherit the refusing ones.
            EngineService.resetCoresForTest()
        }
    }
}

/** An AmneziaWG .conf with masking fields (legacy junk parameters) and a peer given by name. */
internal val AWG_CONF = """
    [Interface]
    PrivateKey = cHJpdmF0ZQ==
    Address = 10.8.0.2/32
    Jc = 4
    Jmin = 40
    Jmax = 70
    H1 = 1
    [Peer]
    PublicKey = cHVibGlj
    AllowedIPs = 0.0.0.0/0
    Endpoint = awg.example:51820
""".trimIndent()
