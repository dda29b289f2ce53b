/*
 * Tests the network-rules screen and the watcher that acts on those rules. Each test empties the
 * database and grants the two location permissions. Rules point at a connection row that
 * connection() inserts. The screen tests save, refuse and reorder rules through the UI and check
 * the rows in the DAO. The watcher test fakes Wi-Fi changes through Robolectric shadows and checks
 * which service intents the app sends.
 */
package com.drarano.rules

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.drarano.NetworkRulesActivity
import com.drarano.R
import com.drarano.TunVpnService
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.Engine
import com.drarano.db.profile.NetworkRule
import com.drarano.db.profile.NetworkRuleKind
import com.drarano.profiles.all
import com.drarano.profiles.latestDialog
import com.drarano.profiles.ok
import com.drarano.profiles.rows
import com.drarano.profiles.io
import com.drarano.profiles.waitFor
import com.drarano.profiles.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.get(app)
    /**
     * Like db, resolved again on each use rather than held.
     */
    private val dao get() = db.networkRuleDao()

    @Before
    fun clean() {
        io { db.clearAllTables() }
        // Granted before any activity or watcher starts, so every test begins with location access
        // in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    /**
     * Inserts one Xray entry whose link points at a loopback host. The insert's result is used as
     * the rule's connectionId, so the tests expect it to be the row id.
     */
    private fun connection(name: String) = io {
        db.configDao().insert(ConfigEntry(name = name, type = ConfigType.SINGLE_URL, engine = Engine.XRAY,
            rawContent = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:8443?encryption=none&security=none&type=tcp#$name"))
    }

    private fun screen() = Robolectric.buildActivity(NetworkRulesActivity::class.java).setup().get()

    @Test
    fun ssidRuleSavedFromDialogIsListed() {
        // A connection has to exist first; the next test shows that adding a rule without one is
        // refused.
        connection("Дом")
        val screen = screen()
        // The empty view becoming visible shows the first load finished with no rules.
        waitUntil { screen.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
        screen.findViewById<View>(R.id.btn_add_rule).performClick()
        val dialog = latestDialog()
        // One looper pass lets the dialog fill its spinners before a selection is made.
        waitUntil { true }
        dialog.all<Spinner>().first().setSelection(1)
        dialog.all<EditText>().first().setText("HomeNet")
        dialog.all<CheckBox>().single().isChecked = true
        dialog.ok()
        // Polls until exactly one rule exists; singleOrNull keeps waiting while there are none.
        val rule = waitFor { io { dao.listAll() }.singleOrNull() }
        assertEquals(NetworkRuleKind.WIFI_SSID to "HomeNet", rule.kind to rule.matchValue)
        assertTrue(rule.disconnectOnLoss)
        val row = waitFor { screen.findViewById<RecyclerView>(R.id.rv_rules).rows(R.id.tv_summary).firstOrNull() }
        // The summary joins the rule's match and the connection's name.
        assertEquals("Wi-Fi: HomeNet  →  Дом", row.findViewById<TextView>(R.id.tv_summary).text.toString())
    }

    @Test
    fun ruleWithoutTargetConnectionIsRefused() {
        val screen = screen()
        waitUntil { screen.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
        screen.findViewById<View>(R.id.btn_add_rule).performClick()
        // Pressing add without any connection shows a toast and writes no rule.
        assertEquals("Сначала добавьте хотя бы одно подключение в главном экране", ShadowToast.getTextOfLatestToast())
        assertTrue(io { dao.listAll() }.isEmpty())
    }

    @Test
    fun ruleMovedDownKeepsItsOrder() {
        val id = connection("Дом")
        // The rules are inserted straight into the DAO with indexes 0 and 1, so the screen opens
        // with two rows.
        val wifi = io { dao.insert(NetworkRule(orderIndex = 0, kind = NetworkRuleKind.ANY_WIFI, connectionId = id)) }
        val cell = io { dao.insert(NetworkRule(orderIndex = 1, kind = NetworkRuleKind.ANY_CELLULAR, connectionId = id)) }
        val screen = screen()
        val rv = screen.findViewById<RecyclerView>(R.id.rv_rules)
        // Waits until the second row exists, so both rows are bound before one is clicked.
        waitFor { rv.rows(R.id.tv_summary).getOrNull(1) }
        rv.rows(R.id.tv_summary)[0].findViewById<View>(R.id.btn_down).performClick()
        // listAll is expected to return rules in display order, so moving the first rule down
        // yields cell before wifi.
        waitUntil { io { dao.listAll() }.map { it.id } == listOf(cell, wifi) }
        // After the swap the indexes are still 0 and 1.
        assertEquals(listOf(0, 1), io { dao.listAll() }.map { it.orderIndex })
    }

    @Test
    fun watcherStartsRuleConnectionOnItsSsidAndStopsOnLoss() {
        val id = connection("Дом")
        // The rule inserted here does not set orderIndex, so it takes the NetworkRule default.
        io { dao.insert(NetworkRule(kind = NetworkRuleKind.WIFI_SSID, matchValue = "HomeNet", connectionId = id, disconnectOnLoss = true)) }
        // VpnService.prepare then returns null, meaning VPN consent is already given, so a start
        // can go ahead without asking.
        ShadowVpnService.setPrepareResult(null)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetwork!!
        // Sets the network state and tells the registered callbacks about it. When wifi is true,
        // only the active network gets Wi-Fi transport and internet capability, and all other
        // networks get empty capabilities. The SSID switches between "HomeNet" and the
        // unknown-SSID text. The main looper is then idled for two seconds so work delayed after
        // the callback can run.
        fun network(wifi: Boolean) {
            cm.allNetworks.forEach { n ->
                shadowOf(cm).setNetworkCapabilities(n, ShadowNetworkCapabilities.newInstance().also { caps ->
                    if (wifi && n == net) {
                        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    }
                })
            }
            val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(if (wifi) "HomeNet" else "<unknown ssid>") }
            shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
            shadowOf(cm).networkCallbacks.forEach { if (wifi) it.onAvailable(net) else it.onLost(net) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        // Drains any service intents already queued, so the waits below only see intents caused by
        // the network changes.
        while (shadowOf(app).nextStartedService != null) Unit

        network(wifi = true)
        val start = waitFor { shadowOf(app).nextStartedService }
        // The start targets TunVpnService and names the rule's connection as its entry.
        assertEquals(TunVpnService::class.java.name, start.component?.className)
        assertEquals(id, start.getLongExtra("entry_id", -1))

        network(wifi = false)
        val stop = waitFor { shadowOf(app).nextStartedService }
        // With disconnectOnLoss set, losing the SSID sends the STOP action.
        assertEquals("com.drarano.STOP", stop.action)
    }
}
