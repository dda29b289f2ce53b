/*
 * Drives the profile screens end to end under Robolectric, then checks what the database and the
 * resolvers see. Each test starts from empty tables. UI steps run on the main looper, and database
 * calls go through io() because Room refuses blocking calls on the main thread. Saves finish on
 * other threads, so results are polled with waitFor or waitUntil. The tests cover custom geosite
 * import, profile creation with two targets, refusal of a blank name, the category picker's
 * result, and an excluded app reaching the app-split resolver.
 */
package com.drarano.profiles

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.drarano.BypassAppsActivity
import com.drarano.CategoryPickerActivity
import com.drarano.ProfileEditActivity
import com.drarano.ProfilesActivity
import com.drarano.R
import com.drarano.db.AppDatabase
import com.drarano.db.SettingsStore
import com.drarano.db.appsplit.AppSplitProfileRepository
import com.drarano.db.appsplit.AppSplitResolver
import com.drarano.db.profile.CustomGeositeStore
import com.drarano.db.profile.GeoKind
import com.drarano.db.profile.GeoMerger
import com.drarano.db.profile.GeoSource
import com.drarano.db.profile.ProfileRepository
import com.drarano.db.profile.ProfileResolver
import com.drarano.db.profile.TargetType
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored value, so every use calls AppDatabase.get again instead of
     * keeping one instance from construction.
     */
    private val db get() = AppDatabase.get(ctx)

    @Before
    fun clean() {
        // ShimmerApp's startup threads insert a default profile and an app-split preset: let them finish first.
        Thread.getAllStackTraces().keys.filter { it.name == "profile-migration" || it.name == "app-split-seed" }.forEach { it.join() }
        // Clearing only after the join stops a seeding thread from writing its rows back into the
        // freshly emptied tables.
        io { db.clearAllTables() }
    }

    /**
     * Opens the profile list, presses create and confirms the name dialog. single() fails the test
     * unless the dialog holds exactly one EditText. The list activity is returned so the caller
     * can inspect the activity it starts.
     */
    private fun createFromList(name: String): ProfilesActivity {
        val list = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        list.findViewById<View>(R.id.btn_create).performClick()
        latestDialog().all<EditText>().single().setText(name)
        latestDialog().ok()
        return list
    }

    /** A one-category geosite .dat: entry "TELEGRAM" with the domain suffix t.me. */
    private fun geositeDat(): ByteArray {
        // Writes one length-delimited protobuf field: a tag byte of (field << 3) | 2, then a
        // single length byte, then the body. For example, len(1, "TELEGRAM") gives 0x0A, 8, then
        // the eight bytes. The length fits in one byte only for bodies under 128 bytes.
        fun len(field: Int, body: ByteArray) = byteArrayOf(((field shl 3) or 2).toByte(), body.size.toByte()) + body
        val domain = byteArrayOf(0x08, 0x02) + len(2, "t.me".toByteArray())
        return len(1, len(1, "TELEGRAM".toByteArray()) + len(2, domain))
    }

    @Test
    fun createdProfileWithSuffixAndCustomGeoTargetsResolves() {
        val uri = Uri.parse("content://picked/geosite.dat")
        shadowOf(ctx.contentResolver).registerInputStream(uri, ByteArrayInputStream(geositeDat()))
        // The category comes back in lower case although the .dat entry is upper case.
        assertEquals(listOf("telegram"), CustomGeositeStore.import(ctx, uri, GeoKind.SITE)?.categories)
        val notDat = Uri.parse("content://picked/notes.txt")
        shadowOf(ctx.contentResolver).registerInputStream(notDat, ByteArrayInputStream("just text".toByteArray()))
        // A stream that does not parse as a .dat is refused with null, and the next assertion
        // shows the earlier import is still current.
        assertNull(CustomGeositeStore.import(ctx, notDat, GeoKind.SITE))
        assertEquals(listOf("telegram"), CustomGeositeStore.current(ctx, GeoKind.SITE)?.categories)

        val list = createFromList("Работа")
        // Creating a profile starts the editor, and its intent carries the new profile's id used
        // later.
        val editIntent = waitFor { shadowOf(list).nextStartedActivity }
        val editor = Robolectric.buildActivity(ProfileEditActivity::class.java, editIntent).setup().get()
        // The editor's private loaded flag is read by reflection; waiting on it ensures the
        // profile has been read before fields are checked or changed.
        val loaded = ProfileEditActivity::class.java.getDeclaredField("loaded").apply { isAccessible = true }
        waitUntil { loaded.getBoolean(editor) }
        assertEquals("Работа", editor.findViewById<EditText>(R.id.et_name).text.toString())

        editor.findViewById<View>(R.id.btn_add_action).performClick()
        // The action dialog is held in a variable because each target dialog opened from it
        // becomes the latest dialog in its turn.
        val action = latestDialog()
        action.text("+ Добавить цель").performClick()
        latestDialog().all<AutoCompleteTextView>()[0].setText("example.com")
        latestDialog().ok()
        action.text("+ Добавить цель").performClick()
        val geo = latestDialog()
        // The second AutoCompleteTextView only becomes visible after these spinner choices are
        // handled, so the test waits for it before typing the category.
        geo.all<Spinner>()[0].setSelection(6)
        geo.all<Spinner>()[1].setSelection(1)
        waitUntil { geo.all<AutoCompleteTextView>()[1].visibility == View.VISIBLE }
        geo.all<AutoCompleteTextView>()[1].setText("telegram")
        geo.ok()
        action.ok()

        val profileId = editIntent.getLongExtra("profile_id", 0)
        io { ProfileRepository(db, db.profileDao()).setDefault(profileId) }
        // Saves land on other threads, so resolution is polled until it shows one action with both
        // targets.
        val resolved = waitFor {
            io { ProfileResolver.resolve(db, 0) }?.takeIf { it.actions.singleOrNull()?.targets?.size == 2 }
        }
        val targets = resolved.actions.single().targets
        assertEquals(TargetType.SUFFIX to "example.com", targets[0].targetType to targets[0].value)
        assertEquals(TargetType.GEO to "telegram", targets[1].targetType to targets[1].value)
        // The geo target refers to the imported file rather than the bundled data.
        assertEquals(GeoSource.CUSTOM, targets[1].geoSource)
        GeoMerger.buildIfNeeded(ctx, resolved)
        // The merged base file must hold the custom category under its own name with a __custom
        // suffix.
        assertTrue(GeoMerger.baseContainsCategory(File(ctx.filesDir, "geosite.dat").readBytes(), "telegram__custom"))
    }

    @Test
    fun emptyProfileNameIsRefused() {
        val list = createFromList("   ")
        // A condition that is already true still runs one 20 ms pass of the main looper, so the
        // posted toast is shown before it is read.
        waitUntil { true }
        assertEquals("Имя не может быть пустым", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(list).nextStartedActivity)
        // No profile row may have been written for the blank name.
        assertTrue(io { db.profileDao().observeAll().first() }.isEmpty())
    }

    @Test
    fun categoryPickerReturnsPickedNames() {
        val picker = Robolectric.buildActivity(CategoryPickerActivity::class.java).setup().get()
        // Only the rows whose name matches are clicked; rows() lays the list out first so its rows
        // exist.
        picker.findViewById<RecyclerView>(R.id.rv_all).rows(R.id.tv_name) { it == "telegram" || it == "signal" }
            .forEach { it.performClick() }
        picker.findViewById<View>(R.id.btn_done).performClick()
        val result = shadowOf(picker)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The picked names come back as a string array; a set comparison ignores their order.
        assertEquals(setOf("telegram", "signal"), result.resultIntent.getStringArrayExtra("picked_categories")!!.toSet())
    }

    @Test
    fun excludedAppOfAppSplitProfileReachesResolver() {
        val pkg = "org.example.notes"
        // Registers a package with the shadow package manager so the app list has a known entry to
        // toggle.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        SettingsStore.setBypassShowSystemApps(ctx, true)
        val repo = AppSplitProfileRepository(db, db.appSplitProfileDao())
        // The new app-split profile is made the default, which the check through
        // AppSplitResolver.resolve(db, 0) below relies on.
        val profile = io { repo.create("Банки").also { repo.setDefault(it.id) } }
        val controller = Robolectric.buildActivity(BypassAppsActivity::class.java,
            Intent(ctx, BypassAppsActivity::class.java).putExtra("app_split_profile_id", profile.id)).setup()
        val screen = controller.get()
        val rv = screen.findViewById<RecyclerView>(R.id.rv_apps)
        waitFor { rv.rows(R.id.tv_app_pkg) { it == pkg }.firstOrNull() }.performClick()
        // Clicking the row must end up as the profile's only excluded package, as seen by the
        // resolver.
        waitUntil { io { AppSplitResolver.resolve(db, 0) }?.excludePackages == setOf(pkg) }
        val count = screen.findViewById<TextView>(R.id.tv_count).text.toString()
        val loading = screen.findViewById<View>(R.id.loading_container)
        // Switching to include mode and back must leave the count text as it was before.
        screen.findViewById<View>(R.id.btn_mode_include).performClick()
        waitUntil { loading.visibility == View.GONE }
        screen.findViewById<View>(R.id.btn_mode_exclude).performClick()
        assertEquals(count, screen.findViewById<TextView>(R.id.tv_count).text.toString())
        waitUntil { loading.visibility == View.GONE }
        // Tears the activity down through its lifecycle once the background loads have ended.
        controller.pause().stop().destroy()
    }
}
