/*
 * Robolectric tests that reach each settings screen as a user does, by clicking its row in
 * SettingsActivity, then edit that screen's views and read the result back through SettingsStore.
 * The helper openFromSettings builds the Settings activity and clicks a row. It checks that the
 * intent this started names the expected activity class, then builds that activity from the same
 * intent, so every test goes through the real navigation. No test presses a save button except the
 * theme picker's apply button, so the other screens pass only if they store each value as the
 * click or text change happens.
 */
package com.drarano.settings

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.drarano.AutostartActivity
import com.drarano.DnsSettingsActivity
import com.drarano.GeneralSettingsActivity
import com.drarano.ModeSettingsActivity
import com.drarano.R
import com.drarano.SettingsActivity
import com.drarano.ThemeManager
import com.drarano.ThemePickerActivity
import com.drarano.db.SettingsStore
import com.drarano.dto.DnsConfig
import com.drarano.dto.DnsProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opens each screen from its row in Settings and checks that what it shows gets stored. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun generalSavesSwitchAndGeoPeriod() {
        // The switch toggles, so the expected value is taken from whatever was stored before
        // rather than assumed; if lanBypass was false, one click must leave it true.
        val before = SettingsStore.lanBypass(ctx)
        val screen = openFromSettings(R.id.row_general, GeneralSettingsActivity::class.java)
        screen.findViewById<View>(R.id.switch_lan_bypass).performClick()
        // No save step follows, so the screen has to store the period while the text changes, and
        // 48 must come back as an Int.
        screen.findViewById<EditText>(R.id.et_geo_period).setText("48")
        assertEquals(!before, SettingsStore.lanBypass(ctx))
        assertEquals(48, SettingsStore.geoUpdatePeriodHours(ctx))
    }

    @Test
    fun modeRefusesPortOutOfRangeAndUserWithColon() {
        val screen = openFromSettings(R.id.row_mode, ModeSettingsActivity::class.java)
        val port = screen.findViewById<EditText>(R.id.et_proxy_port)
        val user = screen.findViewById<EditText>(R.id.et_proxy_auth_user)
        // A valid port is stored and leaves no error on the field, which sets 8181 as the known
        // value for the refused cases below.
        port.setText("8181")
        assertEquals(8181, SettingsStore.proxyPort(ctx))
        assertNull(port.error)

        // 70000 exceeds the highest TCP port, 65535, so the field shows the range error and the
        // stored port stays at the 8181 from the step before.
        port.setText("70000")
        assertEquals(screen.getString(R.string.mode_error_port_range), port.error?.toString())
        assertEquals(8181, SettingsStore.proxyPort(ctx))

        // Captured before the edit because the test claims only that a refused user name leaves
        // the stored value as it was, whatever that value is.
        val storedUser = SettingsStore.proxyAuthUser(ctx)
        // The colon case has its own error string, distinct from the port range error, and both
        // are compared as the text the field shows.
        user.setText("ab:cd")
        assertEquals(screen.getString(R.string.mode_error_user_colon), user.error?.toString())
        assertEquals(storedUser, SettingsStore.proxyAuthUser(ctx))
    }

    @Test
    fun themePickerApplyStoresTheme() {
        val screen = openFromSettings(R.id.row_theme, ThemePickerActivity::class.java)
        // Index 3 both picks the expected theme and moves the pager, so the assertion ties the
        // pager position to the order of THEMES.
        val target = ThemeManager.THEMES[3]
        screen.findViewById<ViewPager2>(R.id.pager_themes).setCurrentItem(3, false)
        // Idling the main looper lets work the pager posted run before the apply click reads which
        // theme is on screen.
        shadowOf(Looper.getMainLooper()).idle()
        screen.findViewById<Button>(R.id.btn_apply_theme).performClick()
        assertEquals(target.code, SettingsStore.theme(ctx))
    }

    @Test
    fun dnsScreenSavesCustomDohServer() {
        // Resets custom DNS to a PLAIN entry with an empty host, a known starting state, so the
        // single switch click below is expected to leave custom DNS enabled.
        SettingsStore.setCustomDns(ctx, DnsProtocol.PLAIN, "", null)
        val screen = openFromSettings(R.id.row_dns, DnsSettingsActivity::class.java)
        screen.findViewById<View>(R.id.switch_custom_dns).performClick()
        // The spinner position is taken as the DnsProtocol ordinal to select DOH; idling the
        // looper delivers the selection before the host and port are typed.
        screen.findViewById<Spinner>(R.id.sp_dns_protocol).setSelection(DnsProtocol.DOH.ordinal)
        shadowOf(Looper.getMainLooper()).idle()
        screen.findViewById<EditText>(R.id.et_dns_host).setText("dns.example.net")
        screen.findViewById<EditText>(R.id.et_dns_port).setText("8443")

        assertTrue(SettingsStore.customDnsEnabled(ctx))
        // Both the raw stored config and the effective one must equal DOH, dns.example.net, 8443,
        // so with the switch on the effective config is the custom one as stored.
        val expected = DnsConfig(DnsProtocol.DOH, "dns.example.net", 8443)
        assertEquals(expected, SettingsStore.customDnsRaw(ctx))
        assertEquals(expected, SettingsStore.effectiveDnsConfig(ctx))
    }

    @Test
    fun autostartSwitchStoresBootAutostart() {
        // Starts from false so the first click must turn boot autostart on and the second click
        // off, covering both directions of the switch.
        SettingsStore.setAutostartOnBoot(ctx, false)
        val screen = openFromSettings(R.id.row_autostart, AutostartActivity::class.java)
        screen.findViewById<View>(R.id.switch_autostart_boot).performClick()
        assertTrue(SettingsStore.autostartOnBoot(ctx))
        screen.findViewById<View>(R.id.switch_autostart_boot).performClick()
        assertFalse(SettingsStore.autostartOnBoot(ctx))
    }

    companion object {
        /** Clicks [row] in Settings and starts the activity it asked for. */
        fun <T : Activity> openFromSettings(row: Int, expected: Class<T>): T {
            // setup() takes the Settings activity through create, start and resume, so its rows
            // are laid out and can be clicked.
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            settings.findViewById<View>(row).performClick()
            // Robolectric records the start instead of launching anything; the next started
            // activity is the one the row click asked for, and its component class name must match
            // expected.
            val started = shadowOf(settings).nextStartedActivity
            assertEquals(expected.name, started.component?.className)
            // Building from the captured intent carries over any extras the row set, so the screen
            // starts as it would from Settings.
            return Robolectric.buildActivity(expected, started).setup().get()
        }
    }
}
