/*
 * Runs the database layer against a fresh in-memory Room database for each test, built with the
 * same storage rules the app uses. It covers the order configs are listed in, TuneStore writing a
 * tuned result only against a current snapshot of its entry, and ProfileRepository storing a
 * profile with its actions and targets that ProfileResolver then reads back through a config
 * linked to that profile.
 */
package com.drarano.db

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.drarano.db.AppDatabase.Companion.withStorageRules
import com.drarano.db.profile.ActionType
import com.drarano.db.profile.ActionWithTargets
import com.drarano.db.profile.GeoKind
import com.drarano.db.profile.GeoSource
import com.drarano.db.profile.Profile
import com.drarano.db.profile.ProfileAction
import com.drarano.db.profile.ProfileRepository
import com.drarano.db.profile.ProfileResolver
import com.drarano.db.profile.ProfileScope
import com.drarano.db.profile.ProfileTarget
import com.drarano.db.profile.TargetType
import com.drarano.tune.TuneSet
import com.drarano.tune.TuneStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
            .withStorageRules()
            .build()
    }

    @After
    fun close() = db.close()

    /**
     * The default raw content comes from the name, so each entry's content differs.
     */
    private fun entry(name: String, manualOrder: Int = 0, raw: String = "vless://$name", profileId: Long? = null) =
        ConfigEntry(name = name, type = ConfigType.SINGLE_URL, engine = Engine.XRAY, rawContent = raw,
            manualOrder = manualOrder, profileId = profileId)

    @Test
    fun configsAreListedByManualOrderThenId() = runBlocking {
        val dao = db.configDao()
        dao.insert(entry("b", manualOrder = 2))
        dao.insert(entry("a", manualOrder = 1))
        dao.insert(entry("c", manualOrder = 1))
        // manualOrder sorts first and id breaks ties: a and c share order 1 and a was inserted
        // first, so it has the lower id; b, inserted first, comes last with order 2.
        assertEquals(listOf("a", "c", "b"), dao.getAllFlow().first().map { it.name })
    }

    @Test
    fun tunedWinnerIsWrittenOnceAndAStaleSnapshotIsRefused() {
        val raw = "[Interface]\nJc = 4\nJmin = 40\n"
        val id = runBlocking { db.configDao().insert(entry("wg", raw = raw)) }
        // TuneStore gets the database through a lambda, here always this test's instance.
        val store = TuneStore { db }
        val snapshot = store.snapshot(id)!!
        val winner = TuneSet(true, "quic", "firefox", "example.org", 30, 300, true)

        // The first write against a fresh snapshot succeeds, stores the browser and records the
        // version ref computed from the raw content.
        assertTrue(store.writeWinner(snapshot, winner))
        val saved = runBlocking { db.configDao().getById(id)!! }
        assertEquals("firefox", saved.browser)
        assertEquals(ConfigVersionRef.compute(raw), saved.configVersionRef)
        // After that write the row no longer matches the snapshot, so edited reports true.
        assertTrue(store.edited(snapshot))

        // A second write with the same snapshot is refused and the stored browser stays firefox: a
        // snapshot is good for one write.
        assertFalse(store.writeWinner(snapshot, winner.copy(browser = "chrome")))
        assertEquals("firefox", runBlocking { db.configDao().getById(id)!!.browser })
    }

    @Test
    fun profileWithActionsAndTargetsResolvesForItsConfig() = runBlocking {
        // The actions are passed out of order: PROXY is listed first with orderIndex 1, BYPASS
        // second with orderIndex 0.
        val created = ProfileRepository(db, db.profileDao()).createWithActions(
            Profile(name = "p", scope = ProfileScope.COMMON),
            listOf(
                ActionWithTargets(
                    ProfileAction(profileId = 0, orderIndex = 1, action = ActionType.PROXY),
                    listOf(ProfileTarget(actionId = 0, targetType = TargetType.SUFFIX, value = "example.org")),
                ),
                ActionWithTargets(
                    ProfileAction(profileId = 0, orderIndex = 0, action = ActionType.BYPASS),
                    listOf(ProfileTarget(actionId = 0, targetType = TargetType.GEO, value = "ru",
                        geoSource = GeoSource.BUNDLED, geoKind = GeoKind.SITE)),
                ),
            ),
        )
        val entryId = db.configDao().insert(entry("x", profileId = created.profile.id))

        val resolved = ProfileResolver.resolve(db, entryId)!!
        // Actions resolve by orderIndex, not by the order they were passed: BYPASS (0) before
        // PROXY (1).
        assertEquals(listOf(ActionType.BYPASS, ActionType.PROXY), resolved.actions.map { it.action.action })
        // Each target stays with its own action.
        assertEquals(listOf(listOf("ru"), listOf("example.org")), resolved.actions.map { a -> a.targets.map { it.value } })
        // The geo fields of a target are kept through the write and read.
        assertEquals(GeoKind.SITE, resolved.actions[0].targets[0].geoKind)
    }
}
