package com.drarano

// ── Batch test helpers ───────────────────────────────────────────────────────────
suspend fun MainActivity.batchTestHistoryIds(): List<Long> =
    db.configDao().getEntryIdsWithHistory()
