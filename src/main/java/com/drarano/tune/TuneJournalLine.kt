package com.drarano.tune

/**
 * A journal entry: an event name with its named fields.
 */
data class TuneJournalLine(val event: String, val fields: List<Pair<String, Any?>>)
