package com.drarano.dnsresolve

/**
 * Measurements recorded by [LiftStage.run]. Every field stays at the `-1` "not measured"
 * sentinel when the stage stops before the corresponding phase runs.
 */
class LiftPhases {
    /** The document size the run worked on. */
    @Volatile
    var docChars: Int = -1
    @Volatile
    var nodes: Int = -1
    @Volatile
    var locateMs: Long = -1
    /**
     * Set only when the scheduler returns. If resolution throws, this stays -1 while resolveCutMs
     * is still filled in.
     */
    @Volatile
    var resolveMs: Long = -1
    /** Time spent in the resolution phase, recorded whether it completed or failed. */
    @Volatile
    var resolveCutMs: Long = -1
    /** The resolution ceiling derived from the remaining budget. */
    @Volatile
    var ceilingMs: Long = -1
    @Volatile
    var prepareMs: Long = -1
}
