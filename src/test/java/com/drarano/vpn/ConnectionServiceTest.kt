/*
 * Robolectric tests of TunVpnService connecting, stopping and recovering, with the VPN builder and
 * descriptor shadowed and the cores reached through EngineService.cores. connect() goes through
 * AutoConnector as the main screen does and passes the resulting start intent to deliver().
 * deliver() builds the service on first use and feeds later intents to the same controller with a
 * rising startId. runUntil() pumps the main looper, forwards any start the service sent to itself
 * and polls a condition for up to 15 seconds, so replays, failover and reconnect can run to their
 * end. Checks read the status broadcasts, the static state of TunVpnService and the files under
 * filesDir holding the document each core was passed.
 */
package com.drarano.vpn

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.drarano.AutoConnector
import com.drarano.EngineService
import com.drarano.MihomoLib
import com.drarano.TunVpnService
import com.drarano.XrayLib
import com.drarano.conninfo.ShareListener
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.ConnectionMode
import com.drarano.db.Engine
import com.drarano.db.SettingsStore
import com.drarano.engine.LiftSnapshotChoice
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** Connect, disconnect and recovery of [TunVpnService], started as the app starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunDescriptor::class])
class ConnectionServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.get(app)
    /**
     * The one controller every delivery goes to: null until the first start, and destroyed in
     * tearDown.
     */
    private var service: ServiceController<TunVpnService>? = null
    /**
     * Raised on each delivery so every onStartCommand call gets a new id.
     */
    private var startId = 0

    @Before
    fun setUp() {
        // Cleared on a separate thread and joined, so the tables are empty before any test
        // inserts.
        Thread { db.clearAllTables() }.apply { start() }.join()
        // Reset so each test counts only the tunnels it established.
        ShadowTunBuilder.established = 0
        hostVpnPlatform(app)
        // Drains start intents left in the shadow queue, so later reads of nextStartedService see
        // only this test's starts.
        while (shadowOf(app).nextStartedService != null) Unit
    }

    @After
    fun tearDown() {
        service?.destroy()
        // Undoes any cores a test installed, such as RefusingCores.
        EngineService.resetCoresForTest()
    }

    /**
     * Inserts under runBlocking and returns the new row id; the type defaults to a single URL and
     * parentId places the entry under a group.
     */
    private fun entry(name: String, engine: Engine, raw: String, type: ConfigType = ConfigType.SINGLE_URL, parentId: Long? = null) =
        runBlocking { db.configDao().insert(ConfigEntry(name = name, type = type, engine = engine, rawContent = raw, parentId = parentId)) }

    private fun vless(name: String, port: Int) =
        "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:$port?encryption=none&security=none&type=tcp#$name"

    /** Connects [id] as the main screen does and hands the start intent to the service. */
    private fun connect(id: Long): TunVpnService {
        val result = runBlocking {
            AutoConnector.startById(app, id, AutoConnector.SnapshotRoute.Entry(LiftSnapshotChoice.LiftEntry.USER_CONNECT_MAIN_SCREEN))
        }
        assertEquals(AutoConnector.Result.Started, result)
        return deliver(shadowOf(app).nextStartedService)
    }

    private fun deliver(intent: Intent): TunVpnService {
        val controller = service
        // Raised before use, so the first start gets startId 1.
        startId++
        if (controller == null) {
            service = Robolectric.buildService(TunVpnService::class.java, intent).create().startCommand(0, startId)
        } else {
            // Later intents reach the existing instance through withIntent, as a running service
            // receives new starts.
            controller.withIntent(intent).startCommand(0, startId)
        }
        return service!!.get()
    }

    /** Hands the service the starts it sent itself (replays, failover, reconnect) until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // A 15-second cap; on timeout the failure message includes the last status text.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            // Advances the main looper by 20 ms so that posted and delayed work can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Only starts aimed at TunVpnService are forwarded; reading nextStartedService removes
            // the intent from the queue, so each start is delivered once.
            shadowOf(app).nextStartedService?.takeIf { it.component?.className == TunVpnService::class.java.name }?.let { deliver(it) }
            if (System.currentTimeMillis() > end) fail("timed out; last status: ${lastStatus()?.getStringExtra(TunVpnService.EXTRA_STATUS)}")
            // A real sleep gives work on other threads time to progress between polls.
            Thread.sleep(10)
        }
    }

    /**
     * The latest ACTION_STATUS broadcast, or null before there is any.
     */
    private fun lastStatus(): Intent? = shadowOf(app).broadcastIntents.lastOrNull { it.action == TunVpnService.ACTION_STATUS }

    private fun statusText() = lastStatus()?.getStringExtra(TunVpnService.EXTRA_STATUS)

    /**
     * Connected requires all three: the service reports running, it runs this entry id, and the
     * latest status broadcast has EXTRA_RUNNING set to true.
     */
    private fun connected(id: Long) = TunVpnService.isRunning() && TunVpnService.runningEntryId == id &&
        lastStatus()?.getBooleanExtra(TunVpnService.EXTRA_RUNNING, false) == true

    /**
     * Reads a file from filesDir by name; the tests pass the name of the file holding the document
     * their engine was given.
     */
    private fun passed(name: String) = File(app.filesDir, name).readText()

    private fun stop() {
        // Stop is sent with a stop_origin extra of tile, then the test waits for the disconnected
        // status text and for the service to have stopped itself.
        deliver(Intent(app, TunVpnService::class.java).setAction(TunVpnService.ACTION_STOP).putExtra("stop_origin", "tile"))
        runUntil { statusText() == "Отключено" && shadowOf(service!!.get()).isStoppedBySelf }
        assertFalse(TunVpnService.isRunning())
    }

    @Test
    fun xrayConnectsThroughTunAndDisconnects() {
        val id = entry("A", Engine.XRAY, vless("A", 8443))
        connect(id)
        runUntil { connected(id) }
        assertTrue(XrayLib.xrayIsRunning())
        // Exactly one TUN interface was established through the shadowed builder.
        assertEquals(1, ShadowTunBuilder.established)
        // The UUID from the vless link must appear in the document passed to xray.
        assertTrue(passed("xray_config_passed.json").contains("11111111-2222-3333-4444-555555555555"))
        assertEquals("A", TunVpnService.runningEntryName)
        stop()
        assertFalse(XrayLib.xrayIsRunning())
    }

    @Test
    fun singboxConnectsInProcessAndDisconnects() {
        val id = entry("S", Engine.SINGBOX, vless("S", 8444))
        val svc = connect(id)
        runUntil { connected(id) }
        // sing-box runs inside the process: a command server exists while connected, and after
        // stop it is null again.
        assertTrue(svc.commandServer != null)
        assertEquals(1, ShadowTunBuilder.established)
        assertTrue(passed("singbox_config_passed.json").contains("8444"))
        stop()
        assertEquals(null, svc.commandServer)
    }

    @Test
    fun mihomoConnectsFromRawYamlAndDisconnects() {
        val yaml = """
            proxies:
              - name: M
                type: ss
                server: 127.0.0.1
                port: 8445
                cipher: aes-128-gcm
                password: secret
            proxy-groups:
              - name: PROXY
                type: select
                proxies: [M]
            rules:
              - MATCH,PROXY
        """.trimIndent()
        val id = entry("M", Engine.MIHOMO, yaml, ConfigType.RAW_CONFIG)
        connect(id)
        runUntil { connected(id) }
        assertTrue(MihomoLib.mihomoIsRunning())
        assertTrue(passed("mihomo_config_passed.yaml").contains("8445"))
        stop()
        assertFalse(MihomoLib.mihomoIsRunning())
    }

    @Test
    fun proxyOnlyStartsTheShareListenerOnLoopback() {
        val port = freePort()
        // Proxy-only mode with a loopback bind address and a port that was free just before.
        SettingsStore.setConnectionMode(app, ConnectionMode.PROXY_ONLY)
        SettingsStore.setProxyBindAddress(app, "127.0.0.1")
        SettingsStore.setProxyPort(app, port)
        val id = entry("P", Engine.XRAY, vless("P", 8446))
        connect(id)
        runUntil { connected(id) }
        assertEquals(0, ShadowTunBuilder.established)
        assertEquals(ShareListener("127.0.0.1", port), ShareListener.parse("xray", passed("xray_config_passed.json")))
        // The share presentation and the mode label are compared with the exact Russian texts the
        // service produces.
        assertEquals("только на этом телефоне (127.0.0.1:$port)", TunVpnService.livePresentation(app).share)
        assertEquals("только прокси", TunVpnService.lastStatusExtras?.modeLabel)
        stop()
    }

    @Test
    fun busyShareAddressFailsTheStartWithItsMessage() {
        // The socket stays bound for the whole wait, so the configured port is taken when the
        // service tries to bind it.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { busy ->
            SettingsStore.setConnectionMode(app, ConnectionMode.PROXY_ONLY)
            SettingsStore.setProxyBindAddress(app, "127.0.0.1")
            SettingsStore.setProxyPort(app, busy.localPort)
            connect(entry("B", Engine.XRAY, vless("B", 8447)))
            // The start must fail with the port-busy message and the service must stop itself.
            runUntil { statusText() == "Ошибка: прокси не поднялся: порт занят" && shadowOf(service!!.get()).isStoppedBySelf }
        }
        assertFalse(TunVpnService.isRunning())
    }

    @Test
    fun killSwitchHoldsTheTunnelWhenTheNextStartFails() {
        // With the kill switch on, a failed start of the second entry must leave traffic blocked:
        // the status ends in the blocked text, nothing runs, and the service has not stopped
        // itself.
        SettingsStore.setKillSwitch(app, true)
        val first = entry("A", Engine.XRAY, vless("A", 8448))
        val second = entry("B", Engine.XRAY, vless("B", 8449))
        connect(first)
        runUntil { connected(first) }
        // From here the xray core refuses documents containing 8449, so only the second entry's
        // start fails.
        EngineService.cores = RefusingCores("8449")
        connect(second)
        runUntil { statusText()?.endsWith("Трафик заблокирован") == true }
        assertFalse(TunVpnService.isRunning())
        assertFalse(shadowOf(service!!.get()).isStoppedBySelf)
        stop()
    }

    @Test
    fun failedStartFailsOverToASibling() {
        // Failover is on and both children sit under one subscription group; A's document with
        // 8450 is refused, so the service must end up connected to sibling B, whose document with
        // 8451 was passed.
        SettingsStore.setFailoverOnFail(app, true)
        val group = entry("Sub", Engine.XRAY, "https://example.invalid/sub", ConfigType.SUBSCRIPTION)
        val broken = entry("A", Engine.XRAY, vless("A", 8450), parentId = group)
        val sibling = entry("B", Engine.XRAY, vless("B", 8451), parentId = group)
        EngineService.cores = RefusingCores("8450")
        connect(broken)
        runUntil { connected(sibling) }
        assertTrue(passed("xray_config_passed.json").contains("8451"))
        stop()
    }

    @Test
    fun reconnectLiftsTheRunningEntryAgain() {
        val id = entry("A", Engine.XRAY, vless("A", 8452))
        connect(id)
        runUntil { connected(id) }
        // Broadcasts sent before the reconnect are skipped, so only statuses after it count.
        val before = shadowOf(app).broadcastIntents.size
        deliver(Intent(app, TunVpnService::class.java).setAction(TunVpnService.ACTION_RECONNECT))
        runUntil {
            val after = shadowOf(app).broadcastIntents.drop(before).filter { it.action == TunVpnService.ACTION_STATUS }
            // Requires a new connecting status after the reconnect and the same entry connected
            // again, so a reconnect that did nothing would not pass.
            after.any { it.getStringExtra(TunVpnService.EXTRA_STATUS) == "Подключение…" } && connected(id)
        }
        assertTrue(XrayLib.xrayIsRunning())
        stop()
    }

    @Test
    fun connectQueuedBeforeDestroyLeavesNothingRunning() {
        // Built and created without a start command, so deliver() sends the connect below to this
        // controller through withIntent.
        service = Robolectric.buildService(TunVpnService::class.java).create()
        val queued = CountDownLatch(1)
        val gate = CountDownLatch(1)
        // The mode thread is held until the lift waits behind it, then the service is destroyed.
        service!!.get().postToMode("hold") {
            // Looper.myQueue() is the queue of the thread running this task, and it stops being
            // idle once something is posted behind the task.
            while (Looper.myQueue().isIdle) Thread.sleep(10)
            queued.countDown()
            gate.await()
        }
        connect(entry("Q", Engine.XRAY, vless("Q", 8453)))
        // Waits only until the lift is queued; the service is destroyed while the lift is still
        // held behind the gate.
        runUntil { queued.count == 0L }
        service!!.destroy()
        service = null
        // Releasing the gate lets the queued lift run after destroy; the loop below gives it three
        // seconds to start xray and ends early if it does.
        gate.countDown()
        val end = System.currentTimeMillis() + 3_000
        while (System.currentTimeMillis() < end && !XrayLib.xrayIsRunning()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        assertFalse(TunVpnService.isRunning())
        assertFalse(XrayLib.xrayIsRunning())
    }

    /**
     * Binds port 0 on loopback to learn a free port and releases it at once so the service can
     * bind that port.
     */
    private fun freePort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    /** xray cores that refuse documents containing [marker] and start the stand-in core otherwise. */
    private class RefusingCores(private val marker: String) : EngineService.EngineCores {
        /**
         * Captures the cores installed when this object is made, so documents without the marker
         * still reach them.
         */
        private val real = EngineService.cores
        /**
         * A document containing marker gets a refusal string back instead of reaching the captured
         * core.
         */
        override fun xray(assetPath: String, tunFd: Int?, configJson: String): String =
            if (configJson.contains(marker)) "core refused the document" else real.xray(assetPath, tunFd, configJson)

        /**
         * mihomo starts go straight to the captured cores.
         */
        override fun mihomo(homeDir: String, tunFd: Int?, configYaml: String): String = real.mihomo(homeDir, tunFd, configYaml)
    }
}
