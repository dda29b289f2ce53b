/*
 * Drives EditConfigActivity under Robolectric against the database the app itself opens, cleared
 * before each test, with one AmneziaWG raw config as the edited entry. Tests cover a rename saved
 * on back, masking applied while that entry runs, with stored values and a reconnect request,
 * refusal when the stored content changed after the screen opened, masking status messages
 * reaching MaskingStatusHolder, and deletion after a confirm. Database reads go through io, and
 * results are polled with waitUntil and waitFor because the screen's writes land later.
 */
package com.drarano.edit

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.drarano.EditConfigActivity
import com.drarano.R
import com.drarano.TunVpnService
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.Engine
import com.drarano.masking.MaskingDegradedClass
import com.drarano.masking.MaskingStatusHolder
import com.drarano.masking.MaskingStatusReceiver
import com.drarano.profiles.latestDialog
import com.drarano.profiles.ok
import com.drarano.profiles.io
import com.drarano.profiles.waitFor
import com.drarano.profiles.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EditConfigTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use asks AppDatabase.get for the app's own database rather than holding an
     * in-memory copy.
     */
    private val db get() = AppDatabase.get(app)

    private val awg = """
        [Interface]
        PrivateKey = aGVsbG8gd29ybGQgaGVsbG8gd29ybGQgaGVsbG8gd28=
        Address = 10.8.0.2/32
        Jc = 4
        Jmin = 40
        Jmax = 70
        H1 = 1
        H2 = 2
        H3 = 3
        H4 = 4

        [Peer]
        PublicKey = d29ybGQgaGVsbG8gd29ybGQgaGVsbG8gd29ybGQgaGU=
        Endpoint = 127.0.0.1:51820
        AllowedIPs = 0.0.0.0/0
    """.trimIndent()

    /**
     * Clearing keeps one test's rows out of the next.
     */
    @Before
    fun clean() = io { db.clearAllTables() }

    private fun entry(raw: String = awg) = io {
        db.configDao().insert(ConfigEntry(name = "Амнезия", type = ConfigType.RAW_CONFIG, engine = Engine.MIHOMO, rawContent = raw))
    }

    private fun row(id: Long) = io { db.configDao().getById(id) }

    private fun open(id: Long): EditConfigActivity {
        val screen = Robolectric.buildActivity(EditConfigActivity::class.java,
            Intent(app, EditConfigActivity::class.java).putExtra("entry_id", id)).setup().get()
        // A filled name field shows the entry has loaded; the tests touch the screen only after
        // that.
        waitUntil { screen.findViewById<EditText>(R.id.et_name).text.isNotEmpty() }
        return screen
    }

    private fun applyMasking(screen: EditConfigActivity) {
        screen.findViewById<Switch>(R.id.switch_masking_enabled).isChecked = true
        screen.findViewById<EditText>(R.id.et_masking_junk_min).setText("30")
        screen.findViewById<EditText>(R.id.et_masking_junk_max).setText("300")
        // Masking on with a junk delay of 30 to 300, then Apply.
        screen.findViewById<View>(R.id.btn_masking_apply).performClick()
    }

    @Test
    fun renameIsSavedOnBack() {
        val id = entry()
        val screen = open(id)
        screen.findViewById<EditText>(R.id.et_name).setText("Офис")
        screen.findViewById<View>(R.id.btn_back).performClick()
        // Back finishes the screen at once, while the save is checked by polling the row.
        assertTrue(screen.isFinishing)
        waitUntil { row(id)?.name == "Офис" }
    }

    @Test
    fun applyStoresMaskingAndReconnectsRunningEntry() {
        val id = entry()
        val screen = open(id)
        // The service runs this entry (the flag is the service's own, set when its engine is up).
        val running = TunVpnService::class.java.getDeclaredField("running").apply { isAccessible = true }
        running.setBoolean(null, true)
        TunVpnService.runningEntryId = id
        try {
            applyMasking(screen)
            // waitFor returns once the block yields non-null, here a row with masking on.
            val stored = waitFor { row(id)?.takeIf { it.maskingEnabled } }
            assertEquals(30 to 300, stored.junkDelayMinMs to stored.junkDelayMaxMs)
            // The reconnect reaches the service as a started service with the RECONNECT action.
            val sent = waitFor { shadowOf(app).nextStartedService }
            assertEquals("com.drarano.RECONNECT", sent.action)
        } finally {
            running.setBoolean(null, false)
            TunVpnService.runningEntryId = -1L
        }
    }

    @Test
    fun applyOnStaleContentIsRefused() {
        val id = entry()
        val screen = open(id)
        // Changing Jc in the stored row after the screen opened leaves the screen's copy stale.
        io { db.configDao().update(row(id)!!.copy(rawContent = awg.replace("Jc = 4", "Jc = 5"))) }
        applyMasking(screen)
        val message = waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() }
        assertTrue(message, message.startsWith("Конфиг AmneziaWG изменился, пока был открыт редактор"))
        // The refusal leaves masking off in the stored row.
        assertFalse(row(id)!!.maskingEnabled)
    }

    @Test
    fun maskingStatusReachesHolderAndBadJsonIsFlagged() {
        // The generation from engage is handed to the receiver.
        val gen = MaskingStatusHolder.engage()
        var changes = 0
        val receiver = MaskingStatusReceiver(gen) { changes++ }
        receiver.onMaskingStatus("""{"kind":"state","state":"ok","globalSecure":true}""")
        // Idling the main looper runs the updates the receiver posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ok", MaskingStatusHolder.getLatest()?.state)
        assertTrue(MaskingStatusHolder.isSecure())
        // Truncated JSON must mark the contract as broken rather than throw.
        receiver.onMaskingStatus("{\"state\":")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MaskingDegradedClass.CONTRACT_BROKEN, MaskingStatusHolder.verdict().degradedClass)
        // Both messages, the good one and the broken one, fired the change callback.
        assertEquals(2, changes)
        // Reset so holder state does not carry into other tests.
        MaskingStatusHolder.reset()
    }

    @Test
    fun deleteAsksThenRemoves() {
        val id = entry()
        val screen = open(id)
        screen.findViewById<View>(R.id.btn_delete).performClick()
        val ask = latestDialog()
        assertTrue(ask.isShowing)
        // The row must still exist while the confirm dialog is open.
        assertTrue(row(id) != null)
        ask.ok()
        // Only after OK is the row gone and the screen finishing.
        waitUntil { row(id) == null && screen.isFinishing }
    }
}
