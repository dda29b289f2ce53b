/*
 * Picks the end screen's verdict row by testing each TuneVerdictRow against the facts in the
 * enum's declaration order. select returns the first row whose condition in matches holds, so that
 * order decides between rows that could both hold.
 */
package com.drarano.tune

/**
 * The pure selector of the end screen's verdict row over the facts of a work.
 */
object TuneVerdict {
    /**
     * Whether [row] describes the facts [f].
     */
    fun matches(row: TuneVerdictRow, f: VerdictFacts): Boolean = when (row) {
        // A revoked stock commit matches here whatever snapshotEdited is.
        TuneVerdictRow.V_0R -> f.commit == CommitSite.STOCK && f.revokedAfterCommit
        TuneVerdictRow.V_0 ->
            f.commit == CommitSite.STOCK && !f.snapshotEdited && !f.revokedAfterCommit
        TuneVerdictRow.V_0A ->
            f.commit == CommitSite.STOCK && f.snapshotEdited && !f.revokedAfterCommit
        // Any candidate commit fits exactly one of four rows, split by written and
        // revokedAfterCommit.
        TuneVerdictRow.V_1 -> f.commit == CommitSite.CANDIDATE && f.written && !f.revokedAfterCommit
        TuneVerdictRow.V_1R -> f.commit == CommitSite.CANDIDATE && f.written && f.revokedAfterCommit
        TuneVerdictRow.V_2 -> f.commit == CommitSite.CANDIDATE && !f.written && !f.revokedAfterCommit
        TuneVerdictRow.V_2R -> f.commit == CommitSite.CANDIDATE && !f.written && f.revokedAfterCommit
        // Without a commit, the early-end rows and the k/m rows could both hold; the earlier row
        // wins.
        TuneVerdictRow.V_3 -> f.commit == null && f.earlyEnd == EarlyEnd.INTERRUPTED
        TuneVerdictRow.V_4 -> f.commit == null && f.earlyEnd == EarlyEnd.FAIL_FAST
        TuneVerdictRow.V_5 -> f.commit == null && f.earlyEnd == EarlyEnd.TECHNICAL
        TuneVerdictRow.V_6 -> f.commit == null && f.earlyEnd == EarlyEnd.OFFLINE
        // Example: with m = 3, k = 3 gives V_7, k = 1 gives V_8 and k = 0 gives V_9, while m = 0
        // without a listed early end matches nothing, so select throws.
        TuneVerdictRow.V_7 -> f.commit == null && f.m > 0 && f.k == f.m
        TuneVerdictRow.V_8 -> f.commit == null && f.k > 0 && f.k < f.m
        TuneVerdictRow.V_9 -> f.commit == null && f.m > 0 && f.k == 0
    }

    /**
     * The first row that matches the facts; throws if none does.
     */
    fun select(f: VerdictFacts): TuneVerdictRow =
        TuneVerdictRow.entries.firstOrNull { matches(it, f) }
            ?: error("no verdict row matches $f — the facts are not a reachable end of a work")
}
