package com.drarano.tune

/**
 * Факты, по которым выбирается строка вердикта; `k` и `m` — скалярные параметры.
 */
data class VerdictFacts(
    val commit: CommitSite?,
    val revokedAfterCommit: Boolean,
    val snapshotEdited: Boolean,
    val written: Boolean,
    val earlyEnd: EarlyEnd?,
    val k: Int,
    val m: Int,
)
