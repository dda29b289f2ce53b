/*
 * Drives the diagnostic report flow from the settings screen and checks what reaches the upload
 * endpoint and what the user is told. Before each test a proxy password and a lifted secret are
 * stored. Each test then writes log files or picks a target, and sets a system property that
 * points the upload at a MakerServer URL or at a closed port. send walks the report form and waits
 * for the dialog that answers, and unzip opens the archive the server received. The After step
 * closes the server and clears the property, so a later test starts without an upload target.
 */
package com.drarano.logs

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.drarano.R
import com.drarano.SettingsActivity
import com.drarano.db.LiftedSecretsHistory
import com.drarano.db.SettingsStore
import com.drarano.logs.LogsRedactionTest.Companion.LIFTED
import com.drarano.logs.LogsRedactionTest.Companion.SHARE_PASS
import com.drarano.logs.LogsRedactionTest.Companion.awaitMain
import com.drarano.stubs.MakerServer
import java.io.File
import java.net.ServerSocket
import java.util.zip.ZipInputStream
import org.junit.After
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
class DiagReportTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val server = MakerServer()

    @Before
    fun storeSecrets() {
        // Both values are stored before any report is built, so the redaction has them as known
        // secrets to hide.
        SettingsStore.setProxyAuthPass(ctx, SHARE_PASS)
        LiftedSecretsHistory.add(ctx, listOf(LIFTED))
    }

    @After
    fun stop() {
        server.close()
        System.clearProperty(URL_PROPERTY)
    }

    @Test
    fun reportReachesTheServerWithoutSecretsAndItsIdIsShown() {
        // The log line holds both secrets next to the word "refused", so the test can tell
        // redaction (secrets gone, word kept) from the file being dropped.
        File(ctx.filesDir, "xray_error.log")
            .writeText("2024/01/01 12:00:00.000000 [Warning] socks auth $SHARE_PASS / $LIFTED refused\n")
        File(ctx.filesDir, "xray_config_passed.json").writeText("{\"inbounds\":[{\"pass\":\"$LIFTED\"}]}")
        System.setProperty(URL_PROPERTY, server.url(MakerServer.REPORTS))

        val shown = send(includeConfig = true)

        // single() fails the test unless exactly one report arrived.
        val report = server.reports.single()
        val entries = unzip(report.zip)
        // The assertion message is the list of entry names, so a missing file shows what the
        // archive did hold.
        assertTrue(entries.keys.toString(), entries.keys.containsAll(listOf("xray_error.log", "xray_config_passed.json")))
        for ((name, text) in entries) {
            assertFalse(name, text.contains(SHARE_PASS) || text.contains(LIFTED))
        }
        assertTrue(entries.getValue("xray_error.log").contains("refused"))
        assertEquals(SettingsStore.deviceId(ctx), report.deviceId)
        // Only the first 8 characters of the report id have to appear in the dialog message.
        assertTrue(shown, shown.contains(report.id.take(8)))
    }

    @Test
    fun uploadToAClosedPortShowsTheFailure() {
        // The socket takes a free port and is closed at once, leaving a port number that nothing
        // in this test listens on.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty(URL_PROPERTY, "http://localhost:$closed${MakerServer.REPORTS}")

        val shown = send(includeConfig = false)

        // The failure dialog's message must contain the phrase "попробуйте ещё раз".
        assertTrue(shown, shown.contains("попробуйте ещё раз"))
    }

    /** Sends a report from the settings screen; returns the message of the dialog that answers. */
    private fun send(includeConfig: Boolean): String {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.row_send_report).performClick()
        // Idling the main looper runs the click's posted work, so the form dialog exists before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle()
        val form = ShadowDialog.getLatestDialog() as AlertDialog
        // The form must contain cb_include_active_config; the !! throws otherwise.
        form.findViewById<CheckBox>(R.id.cb_include_active_config)!!.isChecked = includeConfig
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var message: CharSequence? = null
        // Polls, up to awaitMain's limit, until the newest dialog is an AlertDialog whose message
        // view has non-empty text; that text is what send returns.
        awaitMain {
            message = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text
            !message.isNullOrEmpty()
        }
        return message.toString()
    }

    private fun unzip(zip: ByteArray): Map<String, String> {
        val entries = LinkedHashMap<String, String>()
        // Reads entries in archive order and decodes each entry's bytes as UTF-8; a repeated name
        // keeps the last entry's text.
        ZipInputStream(zip.inputStream()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                entries[entry.name] = input.readBytes().toString(Charsets.UTF_8)
            }
        }
        return entries
    }

    private companion object {
        /**
         * Name of the system property through which these tests give the report upload URL.
         */
        const val URL_PROPERTY = "com.drarano.diag.upload"
    }
}
