package com.drarano.db

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Config revision counting via an SQLite trigger: bumps `config_revisions.revision` on every
 * change to one of [REVISION_FIELDS]. Created idempotently.
 */
object ConfigRevisionTriggers {
    const val TABLE = "config_revisions"
    const val UPDATE_TRIGGER = "config_revision_on_update"

    // Columns where a change counts as a new revision.
    val REVISION_FIELDS = listOf(
        "rawContent",
        "maskingEnabled",
        "protocol", "browser", "domain", "junkDelayMinMs", "junkDelayMaxMs", "useIPackets",
        "configVersionRef",
    )

    /**
     * With one row per config, the trigger can create the counter on the first change.
     */
    const val CREATE_TABLE_SQL =
        "CREATE TABLE IF NOT EXISTS `config_revisions` " +
        "(`configId` INTEGER NOT NULL, `revision` INTEGER NOT NULL, PRIMARY KEY(`configId`))"

    // Inserts the counter row on demand at 0, then increments it.
    internal val CREATE_UPDATE_TRIGGER_SQL =
        "CREATE TRIGGER IF NOT EXISTS `$UPDATE_TRIGGER` AFTER UPDATE ON `configs` WHEN " +
            REVISION_FIELDS.joinToString(" OR ") { "OLD.`$it` IS NOT NEW.`$it`" } +
            " BEGIN INSERT INTO `$TABLE` (`configId`, `revision`) SELECT NEW.`id`, 0 WHERE NOT EXISTS " +
            "(SELECT 1 FROM `$TABLE` WHERE `configId` = NEW.`id`); " +
            "UPDATE `$TABLE` SET `revision` = `revision` + 1 WHERE `configId` = NEW.`id`; END"

    /**
     * IF NOT EXISTS makes repeat calls no-ops, and an installed trigger keeps its old column list.
     */
    fun ensure(db: SupportSQLiteDatabase) {
        db.execSQL(CREATE_UPDATE_TRIGGER_SQL)
    }
}
