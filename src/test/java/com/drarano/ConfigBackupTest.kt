/*
 * Checks both backup formats by filling one in-memory database and importing its export into a
 * second, empty one. The setup writes a subscription with one child link, a standalone VLESS link
 * and a WireGuard raw config. The plain text round trip brings back only the subscription and the
 * standalone link, with names and engines chosen on import. The JSON round trip brings back each
 * top-level entry unchanged, restores settings and refuses a higher backup version.
 */
package com.drarano

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.drarano.db.AppDatabase
import com.drarano.db.AppDatabase.Companion.withStorageRules
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.Engine
import com.drarano.db.SettingsStore
import com.drarano.dnsresolve.AppFetch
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
class ConfigBackupTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var source: AppDatabase
    private lateinit var target: AppDatabase

    private fun db() = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).withStorageRules()
        .allowMainThreadQueries().build()

    /**
     * Stored as RAW_CONFIG with the MIHOMO engine: plain text import adds no raw config, JSON
     * import adds one.
     */
    private val wgConf = "[Interface]\nPrivateKey = a2V5\nAddress = 10.0.0.2/32\n[Peer]\nPublicKey = cHVi\nEndpoint = wg.example:51820\n"

    @Before
    fun fill() = runBlocking {
        source = db(); target = db()
        val dao = source.configDao()
        // insert returns the new row id, which the child then takes as its parentId.
        val sub = dao.insert(ConfigEntry(name = "Sub", type = ConfigType.SUBSCRIPTION, engine = Engine.AUTO,
            rawContent = "https://sub.example/s", lastUpdated = 1_700_000_000L))
        dao.insert(ConfigEntry(name = "child", type = ConfigType.SINGLE_URL, engine = Engine.AUTO,
            rawContent = "trojan://pw@child.example:443#child", parentId = sub))
        dao.insert(ConfigEntry(name = "V", type = ConfigType.SINGLE_URL, engine = Engine.XRAY,
            rawContent = "vless://id@v.example:443?security=tls#Vee"))
        dao.insert(ConfigEntry(name = "WG", type = ConfigType.RAW_CONFIG, engine = Engine.MIHOMO, rawContent = wgConf))
        Unit
    }

    @After
    fun close() { source.close(); target.close() }

    /**
     * Rows are compared without ids or timestamps and sorted by raw content, so insert order and
     * assigned ids do not matter.
     */
    private fun rows(db: AppDatabase) = runBlocking { db.configDao().getAll() }
        .map { listOf(it.type, it.name, it.engine, it.rawContent, it.parentId) }.sortedBy { it[3].toString() }

    @Test
    fun plainTextExportImportsBackItsLinksAndSubscriptions() = runBlocking {
        val text = ConfigBackup.exportPlainText(source)
        val result = ConfigBackup.importPlainText(ctx, target, text, AppFetch.forApp(ctx))
        // One subscription, one single link, no raw config and no error: the child link is not
        // added on its own.
        assertEquals(listOf(1, 1, 0, null), listOf(result.addedSubs, result.addedSingles, result.addedRaw, result.error))
        // The subscription is named after its host and the link after its fragment, and the link's
        // XRAY engine comes back as AUTO.
        assertEquals(listOf(
            listOf(ConfigType.SUBSCRIPTION, "sub.example", Engine.AUTO, "https://sub.example/s", null),
            listOf(ConfigType.SINGLE_URL, "Vee", Engine.AUTO, "vless://id@v.example:443?security=tls#Vee", null),
        ), rows(target))
    }

    @Test
    fun jsonBackupRestoresEntriesAndSettings() = runBlocking {
        // The setting is flipped after export, so the final assertFalse can only pass if the
        // import restored it from the JSON.
        SettingsStore.setRuBypass(ctx, false)
        val json = ConfigBackup.exportJsonBackup(ctx, source)
        SettingsStore.setRuBypass(ctx, true)

        val result = ConfigBackup.importJsonBackup(ctx, target, json)
        assertEquals(listOf(1, 1, 1, true), listOf(result.addedSubs, result.addedSingles, result.addedRaw, result.settingsRestored))
        // Child rows are left out of the comparison; the top-level rows come back equal, names and
        // engines included.
        assertEquals(rows(source).filter { it[4] == null }, rows(target))
        assertFalse(SettingsStore.ruBypass(ctx))

        // The same backup with its version field raised to 2 must fail with an error naming v2.
        val refused = ConfigBackup.importJsonBackup(ctx, target, json.replaceFirst("\"version\": 1", "\"version\": 2"))
        assertTrue(refused.error!!.contains("v2"))
    }
}
