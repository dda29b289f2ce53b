package com.drarano.tune

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.drarano.MainActivity
import com.drarano.R
import com.drarano.TunVpnService
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.Engine
import com.drarano.profiles.rows
import com.drarano.profiles.waitFor
import com.drarano.profiles.waitUntil
import com.drarano.vpn.ShadowTunBuilder
import com.drarano.vpn.ShadowTunDescriptor
import com.drarano.vpn.hostVpnPlatform
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu

/** Auto-tune started from the main screen's menu item, run by the service against the stand-in core. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunDescriptor::class])
class TuneFlowTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.get(app)

    @Test
    fun menuItemTunesAnAwgConfigAndTheNoticeShowsTheVerdict() {
        thread { db.clearAllTables() }.join()
        hostVpnPlatform(app)
        val id = runBlocking {
            db.configDao().insert(ConfigEntry(name = "AWG", type = ConfigType.RAW_CONFIG, engine = Engine.AUTO, rawContent = AWG_CONF))
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.rv_configs)
        waitFor { list.rows(R.id.tv_group_name) { it == "AWG" }.singleOrNull() }.performClick()
        val menu = waitFor { ShadowPopupMenu.getLatestPopupMenu() }.menu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == main.getString(R.string.tune_menu_item) }
        menu.performIdentifierAction(item.itemId, 0)

        val start = waitFor { shadowOf(app).nextStartedService }
        assertEquals(TunVpnService.ACTION_TUNE, start.action)
        var service: ServiceController<TunVpnService>? = null
        try {
            service = Robolectric.buildService(TunVpnService::class.java, start).create().startCommand(0, 1)
            val notice = main.findViewById<View>(R.id.tune_verdict_notice)
            waitUntil(60_000) {
                shadowOf(app).broadcastIntents.filter { it.action == TunVpnService.ACTION_STATUS }.forEach { println("STATUS " + it.extras?.keySet()?.joinToString { k -> "$k=${it.extras?.get(k)}" }) }
                shadowOf(app).clearBroadcastIntents()
                notice.visibility == View.VISIBLE
            }
            assertEquals("AWG", main.findViewById<TextView>(R.id.tv_tune_verdict_name).text.toString())
            println(main.findViewById<TextView>(R.id.tv_tune_verdict_text).text)
        } finally {
            service?.destroy()
        }
    }

    private companion object {
        val AWG_CONF = """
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
            Endpoint = 127.0.0.1:51820
        """.trimIndent()
    }
}
