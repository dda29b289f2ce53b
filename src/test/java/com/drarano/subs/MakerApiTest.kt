/*
 * Tests of the update check and of geo data downloads against a local MakerServer that serves
 * files from the test resource folder /api. Each test instance mounts that folder on a new server
 * and points the code under test at it through the system property com.drarano.api.base; stop()
 * closes the server and clears the property. The update test clicks the Settings row and polls
 * until the dialog shows. The geo test downloads the base files and checks that a second download
 * counts as unchanged. It then merges the online categories named by a profile into the local
 * geosite.dat.
 */
package com.drarano.subs

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.drarano.R
import com.drarano.SettingsActivity
import com.drarano.db.profile.ActionType
import com.drarano.db.profile.ActionWithTargets
import com.drarano.db.profile.GeoBaseUpdater
import com.drarano.db.profile.GeoCategoryRepository
import com.drarano.db.profile.GeoKind
import com.drarano.db.profile.GeoMerger
import com.drarano.db.profile.GeoSource
import com.drarano.db.profile.Profile
import com.drarano.db.profile.ProfileAction
import com.drarano.db.profile.ProfileScope
import com.drarano.db.profile.ProfileTarget
import com.drarano.db.profile.ProfileWithActions
import com.drarano.db.profile.TargetType
import com.drarano.engine.ProfileRuleEmitter
import com.drarano.logs.LogsRedactionTest.Companion.awaitMain
import com.drarano.stubs.ApiFolder
import com.drarano.stubs.MakerServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The update check and the geo files against the local stand-in of the maker's API server. */
@RunWith(RobolectricTestRunner::class)
class MakerApiTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Resolved from the test classpath; the !! fails at once if the /api folder is absent, and the
     * same folder later supplies the expected bytes.
     */
    private val folder = File(javaClass.getResource("/api")!!.toURI())
    /**
     * Created as a field, so each test gets its own server, and the property is set before any
     * test body runs.
     */
    private val server = MakerServer().also {
        ApiFolder.mount(it, folder.toPath())
        // url("") gives the server's base address, and the code under test is pointed at the
        // server through this property.
        System.setProperty(BASE_PROPERTY, it.url(""))
    }

    @After
    fun stop() {
        server.close()
        System.clearProperty(BASE_PROPERTY)
    }

    @Test
    fun updateCheckOffersTheNewerVersion() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.row_check_updates).performClick()
        var message: CharSequence? = null
        // The dialog appears asynchronously, so awaitMain keeps polling until the latest dialog is
        // an AlertDialog with a non-empty message.
        awaitMain {
            message = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text
            !message.isNullOrEmpty()
        }
        // Only the ending is compared, which names current version 1.0 and new version 2.0; the
        // full message is the failure text if it does not match.
        assertTrue(message.toString(), message.toString().endsWith("Текущая версия: 1.0\nНовая версия: 2.0"))
    }

    @Test
    fun geoUpdateSwapsTheServedBasesThenMergesAnOnlineCategory() = runBlocking {
        val update = GeoBaseUpdater.updateNow(ctx)
        assertEquals(GeoBaseUpdater.Outcome.UPDATED, update.outcome)
        // Both base files changed on the first run and are listed as geoip.dat then geosite.dat;
        // the stored geosite.dat must match the served v1 file byte for byte.
        assertEquals(listOf("geoip.dat", "geosite.dat"), update.changedFiles)
        assertArrayEquals(File(folder, "v1/geo/base/geosite.dat").readBytes(), File(ctx.filesDir, "geosite.dat").readBytes())
        // The stored ETag makes the server answer 304.
        assertEquals(GeoBaseUpdater.Outcome.UNCHANGED, GeoBaseUpdater.updateNow(ctx).outcome)

        val repo = GeoCategoryRepository(ctx)
        // The repository lists loyalsoldier as the one source and steam as its one category;
        // other/steam below is not listed, yet its entry must still end up in the merged file.
        assertEquals(listOf("loyalsoldier"), repo.listSources())
        assertEquals(listOf("steam"), repo.listCategories("loyalsoldier")!!.categories.map { it.name })
        // The same category from a second source, served but not listed.
        val targets = listOf("loyalsoldier/steam", "other/steam").map {
            ProfileTarget(actionId = 1, targetType = TargetType.GEO, value = it, geoSource = GeoSource.ONLINE, geoKind = GeoKind.SITE)
        }
        // A one-action profile whose two ONLINE SITE targets are what buildIfNeeded has to merge
        // into geosite.dat.
        val action = ProfileAction(id = 1, profileId = 1, orderIndex = 0, action = ActionType.BYPASS)
        GeoMerger.buildIfNeeded(ctx, ProfileWithActions(Profile(id = 1, name = "p", scope = ProfileScope.COMMON),
            listOf(ActionWithTargets(action, targets))))

        val merged = File(ctx.filesDir, "geosite.dat").readBytes()
        // category-ru is expected to remain in the merged file next to the added entries, so the
        // merge adds to the base instead of replacing it.
        assertTrue(GeoMerger.baseContainsCategory(merged, "category-ru"))
        // Each source's entry stands under the tag that its rule names.
        val tags = targets.map { ProfileRuleEmitter.xrayGeoTagFor(it.value, it.geoSource, it.geoKind)!!.removePrefix("geosite:") }
        // xrayGeoTagFor gives each target's rule tag with a geosite: prefix; the stripped names
        // must differ, so the two steam sources do not collide, and each must be found in the
        // merged file.
        assertEquals(2, tags.toSet().size)
        tags.forEach { assertTrue(it, GeoMerger.baseContainsCategory(merged, it)) }
    }

    private companion object {
        const val BASE_PROPERTY = "com.drarano.api.base"
    }
}
