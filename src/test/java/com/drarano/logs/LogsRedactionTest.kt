/*
 * Checks that known secrets are masked wherever logs leave the app: the logs screen's copy button,
 * the shared core log file, and the streaming redactor compared with whole-text redaction. Before
 * each test a proxy password and a lifted secret are stored. The companion holds both values and
 * awaitMain, which DiagReportTest also imports. ChunkedReader feeds the streaming redactor in
 * small reads, so secrets are split across reads.
 */
package com.drarano.logs

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.drarano.DiagSanitizer
import com.drarano.LogsActivity
import com.drarano.R
import com.drarano.db.LiftedSecretsHistory
import com.drarano.db.SettingsStore
import java.io.File
import java.io.Reader
import java.io.StringWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class LogsRedactionTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun storeSecrets() {
        SettingsStore.setProxyAuthPass(ctx, SHARE_PASS)
        LiftedSecretsHistory.add(ctx, listOf(LIFTED))
    }

    @Test
    fun logsScreenAndSharedFileHideStoredAndLiftedSecrets() {
        // The secret-bearing line ends in "refused: отказано", which assertRedacted expects to
        // survive, so masking is shown to keep the surrounding text.
        File(ctx.filesDir, "mihomo_stderr.log")
            .writeText("time=\"2024-01-01T12:00:00.000Z\" level=warning msg=\"auth $SHARE_PASS then $LIFTED refused: отказано\"\n")
        val controller = Robolectric.buildActivity(LogsActivity::class.java).setup()
        val activity = controller.get()
        val clipboard = ctx.getSystemService(ClipboardManager::class.java)
        // The click is repeated on each poll until something lands on the clipboard.
        awaitMain {
            activity.findViewById<View>(R.id.btn_copy).performClick()
            clipboard.primaryClip != null
        }
        assertRedacted(clipboard.primaryClip!!.getItemAt(0).text.toString())

        activity.findViewById<View>(R.id.btn_menu).performClick()
        // Picks the share-core item from the popup menu that btn_menu opened.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.menu_share_core, 0)
        var chooser: Intent? = null
        awaitMain {
            chooser = shadowOf(activity).nextStartedActivity
            chooser != null
        }
        // The started intent is a chooser; the shared file's URI sits in the EXTRA_STREAM of the
        // intent wrapped in its EXTRA_INTENT.
        @Suppress("DEPRECATION")
        val uri = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("core_logs.txt", uri.lastPathSegment)
        // The shared file is read from the cache directory, under the name that the URI's last
        // segment gives.
        assertRedacted(File(ctx.cacheDir, "core_logs.txt").readText())
        controller.pause().stop().destroy()
    }

    @Test
    fun streamedRedactionEqualsLineRedactionAcrossReads() {
        // Reloads the sanitizer's stored secrets from settings; needleSnapshot below takes them
        // from there.
        DiagSanitizer.refreshStoredShareSecrets(ctx)
        // Each of the 3 repeats is 8187 x's plus "sh4re-pass l1fted-7c0de\n", 8211 chars in all.
        // With 5-char reads the first secret spans chars 8187–8196, and a read ends at 8190 inside
        // it.
        val text = ("x".repeat(8187) + "$SHARE_PASS $LIFTED\n").repeat(3)
        val out = StringWriter()
        DiagSanitizer.redactKnownSecretsStream(ChunkedReader(text, 5), out, DiagSanitizer.needleSnapshot())
        // The streamed output has to equal redactKnownSecrets on the whole text, not merely lack
        // the secrets.
        assertEquals(DiagSanitizer.redactKnownSecrets(text), out.toString())
        assertFalse(out.toString().contains(LIFTED))
    }

    private fun assertRedacted(text: String) {
        assertTrue(text, text.contains("refused: отказано"))
        assertFalse(text, text.contains(SHARE_PASS))
        assertFalse(text, text.contains(LIFTED))
        // The mask text "<скрыто>" must stand where the secrets were, so the text shows a mask and
        // not just a deletion.
        assertTrue(text, text.contains("<скрыто>"))
    }

    /** A reader that hands out at most [step] chars a read, so reads end inside the secrets. */
    private class ChunkedReader(private val text: String, private val step: Int) : Reader() {
        private var pos = 0

        override fun read(cbuf: CharArray, off: Int, len: Int): Int {
            if (pos == text.length) return -1
            // Never more than len, step or the chars left; the 24633-char text with step 5 gives 5
            // chars per read, then -1 once pos reaches the end.
            val n = minOf(len, step, text.length - pos)
            text.toCharArray(cbuf, off, pos, pos + n)
            pos += n
            return n
        }

        override fun close() = Unit
    }

    companion object {
        const val SHARE_PASS = "sh4re-pass"
        const val LIFTED = "l1fted-7c0de"

        /**
         * Checks done first, so it returns at once if the condition already holds. Otherwise it
         * idles the main looper and sleeps 20 ms between checks, and throws IllegalStateException
         * "timed out" after 10 seconds.
         */
        fun awaitMain(done: () -> Boolean) {
            val until = System.currentTimeMillis() + 10_000
            while (!done()) {
                check(System.currentTimeMillis() < until) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}
