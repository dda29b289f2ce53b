/*
 * Provides the app's single Room database of nine entities at schema version 16, created lazily
 * once per process. get() builds it under a lock through withStorageRules, which registers step
 * migrations from version 2 up to 16, falls back to dropping and recreating the data when no
 * migration path exists, and attaches a callback that re-creates the revision triggers. Room
 * applies the migrations one version step at a time in ascending order. Each step either adds
 * columns or tables, rewrites values, or rebuilds a table, so that the final schema matches what
 * the entities declare.
 */
package com.drarano.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.drarano.db.appsplit.AppSplitProfileDao
import com.drarano.db.appsplit.AppSplitProfile
import com.drarano.db.profile.NetworkRule
import com.drarano.db.profile.NetworkRuleDao
import com.drarano.db.profile.Profile
import com.drarano.db.profile.ProfileAction
import com.drarano.db.profile.ProfileDao
import com.drarano.db.profile.ProfileTarget

/**
 * Every entity listed here needs a matching table produced by the migrations, and version must
 * equal the highest endVersion in ALL_MIGRATIONS, or opening an older file fails Room's
 * post-migration schema check.
 */
@Database(
    entities = [ConfigEntry::class, ErrorReport::class, ConfigRevision::class, ConnectionHistory::class,
        Profile::class, ProfileAction::class, ProfileTarget::class,
        NetworkRule::class, AppSplitProfile::class],
    version = 16,
    exportSchema = false
)
/**
 * Registers the converters database-wide, so every entity and DAO of this database can use them.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the bodies of these abstract DAO getters when it builds the database.
     */
    abstract fun configDao(): ConfigDao
    abstract fun errorReportDao(): ErrorReportDao
    abstract fun profileDao(): ProfileDao
    abstract fun networkRuleDao(): NetworkRuleDao
    abstract fun appSplitProfileDao(): AppSplitProfileDao

    companion object {
        /**
         * Volatile makes a value written inside the synchronized block visible to threads that
         * read it on get's lock-free fast path.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * IF NOT EXISTS lets the step run harmlessly when the table is already present. The column
         * list must match the ErrorReport entity, because Room validates the schema after
         * migrating.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `error_reports` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `type` TEXT NOT NULL,
                        `engine` TEXT NOT NULL,
                        `message` TEXT NOT NULL,
                        `details` TEXT,
                        `timestamp` INTEGER NOT NULL,
                        `androidApi` INTEGER NOT NULL,
                        `sent` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        /** 3 → 4: в отчёте добавлен `deviceId`. */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite only accepts a new NOT NULL column when it has a non-null default, and
                // all existing rows receive that default.
                database.execSQL("ALTER TABLE `error_reports` ADD COLUMN `deviceId` TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * 4 → 5: устаревшие значения `engine` приводятся к новым:
         * `XRAY_NOSOCKS` → `XRAY`, `MIHOMO_INPROC` → `MIHOMO`.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Only exact matches are rewritten and other engine values stay as they are, so
                // running the statements again changes nothing.
                database.execSQL("UPDATE `configs` SET `engine` = 'XRAY' WHERE `engine` = 'XRAY_NOSOCKS'")
                database.execSQL("UPDATE `configs` SET `engine` = 'MIHOMO' WHERE `engine` = 'MIHOMO_INPROC'")
            }
        }

        /** 5 → 6: ручной порядок конфигов (`sortIndex`); существующие строки получают 0. */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // After this step, every pre-existing config shares sortIndex 0, so their relative
                // order is a tie until something assigns new indexes.
                database.execSQL("ALTER TABLE `configs` ADD COLUMN `sortIndex` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** 6 → 7: дата окончания подписки (`expiresAt`), по умолчанию 0. */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `configs` ADD COLUMN `expiresAt` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * 7 → 8: профили. Новые колонки и таблицы только добавляются, существующие данные
         * не меняются; у всех старых конфигов `profileId = NULL`.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The column has no foreign key, so deleting a profile does not clear or remove
                // configs that point at it at the database level.
                database.execSQL("ALTER TABLE `configs` ADD COLUMN `profileId` INTEGER DEFAULT NULL")
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `profiles` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `name` TEXT NOT NULL,
                        `scope` TEXT NOT NULL,
                        `is_default` INTEGER NOT NULL DEFAULT 0,
                        `owner_connection_id` INTEGER DEFAULT NULL,
                        `created_at` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // The index names follow Room's index_<table>_<column> pattern, which the entity
                // index declarations must produce for schema validation to pass.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_profiles_is_default` ON `profiles` (`is_default`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_profiles_owner_connection_id` ON `profiles` (`owner_connection_id`)")
                // Each action belongs to one profile, and ON DELETE CASCADE removes a profile's
                // actions with it whenever SQLite is enforcing foreign keys.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `profile_actions` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `profile_id` INTEGER NOT NULL,
                        `order_index` INTEGER NOT NULL,
                        `action` TEXT NOT NULL,
                        `proxy_connection_ids` TEXT DEFAULT NULL,
                        FOREIGN KEY(`profile_id`) REFERENCES `profiles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Indexing the foreign-key column avoids full scans when actions are looked up per
                // profile and when cascades run.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_actions_profile_id` ON `profile_actions` (`profile_id`)")
                // Targets hang off actions, so a cascade goes profile → actions → targets.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `profile_targets` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `action_id` INTEGER NOT NULL,
                        `target_type` TEXT NOT NULL,
                        `value` TEXT NOT NULL,
                        `geo_source` TEXT DEFAULT NULL,
                        FOREIGN KEY(`action_id`) REFERENCES `profile_actions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // This plays the same role for action_id that the profile_id index plays for
                // actions.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_targets_action_id` ON `profile_targets` (`action_id`)")
            }
        }

        /** 8 → 9: подтип цели (`geo_kind`); существующие строки получают `NULL`. */
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `profile_targets` ADD COLUMN `geo_kind` TEXT DEFAULT NULL")
            }
        }

        /**
         * 9 → 10: список `proxy_connection_ids TEXT` заменяется одним `proxy_connection_id INTEGER`.
         * Таблица пересоздаётся через временную (SQLite до 3.35 не умеет DROP COLUMN), старые
         * значения списка не переносятся.
         */
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            // The rebuilt table keeps every column except the old list, which is replaced by a
            // nullable single id.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `profile_actions_new` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `profile_id` INTEGER NOT NULL,
                        `order_index` INTEGER NOT NULL,
                        `action` TEXT NOT NULL,
                        `proxy_connection_id` INTEGER DEFAULT NULL,
                        FOREIGN KEY(`profile_id`) REFERENCES `profiles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Existing ids are copied unchanged, so profile_targets.action_id values still
                // point at the same actions. The new column is filled with NULL for every row,
                // which means any earlier proxy choice is lost.
                database.execSQL(
                    """
                    INSERT INTO `profile_actions_new` (id, profile_id, order_index, action, proxy_connection_id)
                    SELECT id, profile_id, order_index, action, NULL FROM `profile_actions`
                    """.trimIndent()
                )
                database.execSQL("DROP TABLE `profile_actions`")
                // After the rename, the copy has the table name that the entity and the foreign
                // key in profile_targets refer to.
                database.execSQL("ALTER TABLE `profile_actions_new` RENAME TO `profile_actions`")
                // Dropping the old table also dropped its index, so the index is created again on
                // the renamed table.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_actions_profile_id` ON `profile_actions` (`profile_id`)")
            }
        }

        /** 10 → 11: таблица правил подключения по сети `network_rules`; существующие таблицы не меняются. */
        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // connection_id has no foreign key, so rules remain when their connection is
                // deleted. match_value is the only nullable column.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `network_rules` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `order_index` INTEGER NOT NULL DEFAULT 0,
                        `kind` TEXT NOT NULL,
                        `match_value` TEXT,
                        `connection_id` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        /** 11 → 12: флаг «Отключать при недоступности» (`disconnect_on_loss`); существующие правила получают 0. */
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `network_rules` ADD COLUMN `disconnect_on_loss` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** 12 → 13: профили разделения по приложениям и ссылка на них из `configs`. */
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The two package-list columns are NOT NULL with no default, so every insert must
                // supply both of them.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `app_split_profiles` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `name` TEXT NOT NULL,
                        `is_default` INTEGER NOT NULL DEFAULT 0,
                        `mode` TEXT NOT NULL,
                        `exclude_packages` TEXT NOT NULL,
                        `include_packages` TEXT NOT NULL,
                        `created_at` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_app_split_profiles_is_default` ON `app_split_profiles` (`is_default`)")
                // Like profileId, this is a nullable reference with no foreign key, and it is NULL
                // for all existing configs.
                database.execSQL("ALTER TABLE `configs` ADD COLUMN `appSplitProfileId` INTEGER DEFAULT NULL")
            }
        }

        /**
         * 13 → 14: настройки маскировки конфигов. Колонки только добавляются со значениями
         * по умолчанию, существующие строки не меняются.
         */
        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite adds one column per ALTER TABLE statement, so each setting gets its own
                // statement. Existing rows take the defaults shown.
                database.execSQL("ALTER TABLE `configs` ADD COLUMN `maskingEnabled` INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE `configs` ADD COLUMN `protocol` TEXT NOT NULL DEFAULT 'quic'")
                database.execSQL("ALTER TABLE `configs` ADD COLUMN `browser` TEXT NOT NULL DEFAULT 'chrome'")
                database.execSQL("ALTER TABLE `configs` ADD COLUMN `domain` TEXT NOT NULL DEFAULT 'ozon.ru'")
                database.execSQL("ALTER TABLE `configs` ADD COLUMN `junkDelayMinMs` INTEGER NOT NULL DEFAULT 20")
                database.execSQL("ALTER TABLE `configs` ADD COLUMN `junkDelayMaxMs` INTEGER NOT NULL DEFAULT 250")
                database.execSQL("ALTER TABLE `configs` ADD COLUMN `useIPackets` INTEGER NOT NULL DEFAULT 0")
                // configVersionRef is the only column in this step that may be NULL.
                database.execSQL("ALTER TABLE `configs` ADD COLUMN `configVersionRef` TEXT DEFAULT NULL")
            }
        }

        /** 14 → 15: флаг ручного порядка в списке серверов (`manualOrder`); существующие строки получают 0. */
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `configs` ADD COLUMN `manualOrder` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * 15 → 16: таблица ревизий конфигов `config_revisions` (PK = `configId`) и триггеры,
         * поддерживающие её значения (см. [ConfigRevisionTriggers]).
         */
        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // With configId as the primary key, the table holds at most one revision row per
                // config. No foreign key ties that row to configs.
                database.execSQL("CREATE TABLE IF NOT EXISTS `config_revisions` (`configId` INTEGER NOT NULL, `revision` INTEGER NOT NULL, PRIMARY KEY(`configId`))")
                // The migration uses the same helper as the callback, so upgraded files and fresh
                // installs end up with the same triggers.
                ConfigRevisionTriggers.ensure(database)
            }
        }

        /**
         * Триггеры ревизий проверяются не только в миграции, но и при создании и каждом
         * открытии базы.
         */
        internal val REVISION_TRIGGERS_CALLBACK = object : RoomDatabase.Callback() {
            // A fresh install never runs migrations, so onCreate is the only place its triggers
            // get made. onOpen calls ensure on every open, which requires ensure to cope with
            // triggers that already exist.
            override fun onCreate(db: SupportSQLiteDatabase) = ConfigRevisionTriggers.ensure(db)
            override fun onOpen(db: SupportSQLiteDatabase) = ConfigRevisionTriggers.ensure(db)
        }

        /**
         * Room picks migrations by their start and end versions rather than by array position. A
         * missing step makes a database at that version fall through to destructive recreation.
         */
        internal val ALL_MIGRATIONS: Array<Migration> = arrayOf(
            MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8,
            MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13,
            MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16,
        )

        /** Миграции, разрушающий откат при их отсутствии и колбэк триггеров ревизий. */
        internal fun RoomDatabase.Builder<AppDatabase>.withStorageRules(): RoomDatabase.Builder<AppDatabase> =
            addMigrations(*ALL_MIGRATIONS)
                .fallbackToDestructiveMigration()
                .addCallback(REVISION_TRIGGERS_CALLBACK)

        /**
         * This is double-checked locking: the common path returns the cached instance without
         * locking, and applicationContext keeps the singleton from holding onto a short-lived
         * context.
         */
        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // The second null check stops a second build when two threads both saw null before
                // one of them took the lock.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "multicore_db"
                )
                    .withStorageRules()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
