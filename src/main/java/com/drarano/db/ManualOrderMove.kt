package com.drarano.db

/**
 * The pure decision behind a row's move up/down control.
 *
 * **Renumber-the-level.** A move picks the row's filtered neighbor, reorders
 * the *whole sibling level* in memory, and renumbers the level to the
 * 1..N sequence. Only the rows whose rank changed are written, and the full
 * resulting id order is reported alongside them.
 */
object ManualOrderMove {

    enum class Direction(val logName: String) {
        UP("up"),
        DOWN("down"),
    }

    /**
     * Names for the terminal branch of a decision; [logName] is the text used
     * for it in logs. Every branch except [APPLIED] is a refusal.
     */
    enum class Outcome(val logName: String) {
        APPLIED("applied"),
        EDGE("edge"),
        SINGLE("single"),
        GHOST("ghost"),
        CROSS_LEVEL("cross_level"),
        MOVED_GONE("moved_gone"),
        ANCHOR_GONE("anchor_gone"),
        ;
    }

    /**
     * Log name for a persistence failure, kept outside [Outcome] because a
     * write outcome is not a decision outcome.
     */
    const val OUTCOME_WRITE_FAILED = "write_failed"

    /**
     * [level] is the moved row's sibling set in its left-to-right sequence;
     * [visible] is the set of ids that count as neighbors (the search filter's
     * matches). [movedId] must be in [level]. [ghost] refuses the move outright.
     * [snapshot] is the level's ids as last rendered: when the moved row had a
     * neighbor in the direction it moves in the snapshot, that neighbor must
     * still be in [level]. Null skips the check.
     */
    data class Request(
        val level: List<ConfigEntry>,
        val visible: Set<Long>,
        val movedId: Long,
        val direction: Direction,
        val ghost: Boolean = false,
        val snapshot: List<Long>? = null,
    )

    interface Result {
        val outcome: Outcome
    }

    /**
     * The id→rank writes are exactly the rows whose rank changed. [sequence] is
     * the ids of the whole level in their order after the move.
     */
    data class Applied(
        val values: Map<Long, Int>,
        val sequence: List<Long>,
    ) : Result {
        override val outcome: Outcome
            get() = Outcome.APPLIED
    }

    data class Refused(override val outcome: Outcome) : Result

    fun decide(request: Request): Result {
        if (request.ghost) return Refused(Outcome.GHOST)
        val level = request.level
        // All rows must share one parent. An empty level passes this check and then refuses as
        // MOVED_GONE.
        if (level.map { it.parentId }.distinct().size > 1) {
            return Refused(Outcome.CROSS_LEVEL)
        }
        val movedIndex = level.indexOfFirst { it.id == request.movedId }
        if (movedIndex < 0) return Refused(Outcome.MOVED_GONE)
        val liveIds = level.mapTo(HashSet()) { it.id }
        // Checked against the unfiltered snapshot, before visibility is applied: a refusal happens
        // when the neighbor shown last time has left the level, even if that neighbor is now
        // hidden. A moved id absent from the snapshot skips the check.
        request.snapshot?.indexOf(request.movedId)?.takeIf { it >= 0 }?.let { snapshotIndex ->
            val snapshotAnchor = when (request.direction) {
                Direction.UP -> request.snapshot.getOrNull(snapshotIndex - 1)
                Direction.DOWN -> request.snapshot.getOrNull(snapshotIndex + 1)
            }
            if (snapshotAnchor != null && snapshotAnchor !in liveIds) {
                return Refused(Outcome.ANCHOR_GONE)
            }
        }
        val visibleIndices = level.indices.filter { level[it].id in request.visible }
        // Counts every visible row, including the moved row itself.
        if (visibleIndices.size < 2) return Refused(Outcome.SINGLE)
        val anchorIndex = when (request.direction) {
            // The anchor is the nearest visible row, so hidden rows in between are jumped over.
            // For level [A, b, C] with only A and C visible, moving C up gives [C, A, b].
            Direction.UP -> visibleIndices.lastOrNull { it < movedIndex }
            Direction.DOWN -> visibleIndices.firstOrNull { it > movedIndex }
        } ?: return Refused(Outcome.EDGE)
        val anchorId = level[anchorIndex].id
        val target = level.filter { it.id != request.movedId }.toMutableList()
        when (request.direction) {
            // Indices are taken in target, where the moved row is already removed, so UP inserts
            // just before the anchor and DOWN just after it.
            Direction.UP -> target.add(target.indexOfFirst { it.id == anchorId }, level[movedIndex])
            Direction.DOWN -> target.add(target.indexOfFirst { it.id == anchorId } + 1, level[movedIndex])
        }
        val values = target.mapIndexedNotNull { index, entry ->
            val rank = index + 1
            // Ranks are rewritten to 1..N. In the example above, C→1, A→2 and b→3, and only rows
            // whose stored rank differs are written.
            if (entry.manualOrder != rank) entry.id to rank else null
        }.toMap()
        return Applied(values, target.map { it.id })
    }

    /** [entries] with the ranks from [values] applied. */
    fun applied(entries: List<ConfigEntry>, values: Map<Long, Int>): List<ConfigEntry> =
        entries.map { entry -> values[entry.id]?.let { entry.copy(manualOrder = it) } ?: entry }

    /**
     * [entries] with [step]'s ranks applied and re-sorted by its sequence; rows missing from the
     * sequence follow it in their original order.
     */
    fun chained(entries: List<ConfigEntry>, step: Applied): List<ConfigEntry> {
        val position = step.sequence.withIndex().associate { (index, id) -> id to index }
        return applied(entries, step.values)
            .withIndex()
            .sortedBy { (index, entry) -> position[entry.id] ?: (step.sequence.size + index) }
            .map { it.value }
    }
}
