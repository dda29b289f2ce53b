/*
 * Builds a version-15 database the way an older install holds it, from the version 2 tables plus
 * each listed migration ending at or below 15, and writes rows into it. Room then opens the same
 * file, so it has to carry those rows through the later migrations. The checks show that the
 * config row survives, that the newline-joined package text reads back as a set, and that one
 * update of a migrated row leaves its revision at 1.
 */
package com.drarano.db

import android.content.Context
import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ApplicationProvider
import com.drarano.db.AppDatabase.Companion.withStorageRules
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    // The tables no migration creates: they stand from version 2 on.
    private val version2 = listOf(
        "CREATE TABLE `configs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, " +
            "`type` TEXT NOT NULL, `engine` TEXT NOT NULL, `rawContent` TEXT NOT NULL, `lastUpdated` INTEGER NOT NULL, " +
            "`parentId` INTEGER, `isAlive` INTEGER NOT NULL)",
        "CREATE TABLE `connection_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "`configEntryId` INTEGER NOT NULL, `success` INTEGER NOT NULL, `bytesIn` INTEGER NOT NULL, " +
            "`bytesOut` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `stopTime` INTEGER NOT NULL, " +
            "FOREIGN KEY(`configEntryId`) REFERENCES `configs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
        "CREATE INDEX `index_connection_history_configEntryId` ON `connection_history` (`configEntryId`)",
    )

    @Test
    fun version15OpensAt16WithItsRows() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val name = "migration-test"
        // A file left by an earlier run would skip onCreate and keep its old rows.
        ctx.deleteDatabase(name)
        val v15 = FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(ctx).name(name)
                .callback(object : SupportSQLiteOpenHelper.Callback(15) {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        version2.forEach(db::execSQL)
                        // Migrations are applied in the list's order onto the version 2 tables.
                        AppDatabase.ALL_MIGRATIONS.filter { it.endVersion <= 15 }.forEach { it.migrate(db) }
                    }
                    // Never reached: the file is new, so only onCreate runs.
                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
                }).build(),
        )
        v15.writableDatabase.apply {
            execSQL("INSERT INTO `configs` (`name`, `type`, `engine`, `rawContent`, `lastUpdated`, `isAlive`) VALUES (?, ?, ?, ?, ?, ?)",
                arrayOf("kept", "SINGLE_URL", "XRAY", "vless://a", 1, 0))
            // This table exists only because a migration at or below 15 created it; packages are
            // stored as one newline-joined text.
            execSQL("INSERT INTO `app_split_profiles` (`name`, `mode`, `exclude_packages`, `include_packages`, `created_at`) VALUES (?, ?, ?, ?, ?)",
                arrayOf("split", "EXCLUDE", "a.b\nc.d", "", 1))
        }
        v15.close()

        // Room opens lazily, so the upgrade of this file happens on the first DAO call below.
        val db = Room.databaseBuilder(ctx, AppDatabase::class.java, name).withStorageRules().build()
        runBlocking {
            val entry = db.configDao().getAll().single()
            assertEquals("kept", entry.name)
            // The text a.b and c.d joined by a newline must read back as a two-element set.
            assertEquals(setOf("a.b", "c.d"), db.appSplitProfileDao().getAll().single().excludePackages)
            db.configDao().update(entry.copy(rawContent = "vless://b"))
            // The first update of a row carried over from version 15 must give revision 1.
            assertEquals(1L, db.configDao().getRevision(entry.id))
        }
        db.close()
    }
}
