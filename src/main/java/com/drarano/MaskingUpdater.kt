/*
 * Stores an entry's masking settings through a conditional DAO update that matches both the entry
 * id and the expected raw content. The top-level function only builds the updater and returns its
 * row count.
 */
package com.drarano

import com.drarano.db.ConfigEntry

private class MaskingUpdater(
    private val activity: EditConfigActivity,
    private val entry: ConfigEntry,
    private val expectedRawContent: String,
    private val maskingEnabled: Boolean,
    private val browser: String,
    private val domain: String,
    private val junkDelayMinMs: Int,
    private val junkDelayMaxMs: Int,
    private val useIPackets: Boolean,
) {
    /**
     * Also passes the activity's formConfigVersionRef to the DAO. A count of 0 means nothing was
     * written, for example when the stored content no longer equals the expected value.
     */
    suspend fun update(): Int =
        activity.db.configDao().updateMaskingIfContentMatches(
            entry.id,
            expectedRawContent,
            maskingEnabled,
            browser,
            domain,
            junkDelayMinMs,
            junkDelayMaxMs,
            useIPackets,
            activity.formConfigVersionRef,
        )
}

/**
 * Writes the masking settings when the stored content still equals [expectedRawContent]; returns the
 * number of rows updated.
 */
internal suspend fun countAffectedRows(
    activity: EditConfigActivity,
    entry: ConfigEntry,
    expectedRawContent: String,
    maskingEnabled: Boolean,
    browser: String,
    domain: String,
    junkDelayMinMs: Int,
    junkDelayMaxMs: Int,
    useIPackets: Boolean,
): Int = MaskingUpdater(
    activity, entry, expectedRawContent, maskingEnabled, browser, domain, junkDelayMinMs, junkDelayMaxMs, useIPackets,
).update()
