package com.drarano.tune

/** How a run ended early. */
public enum class EarlyEnd {

    /** The run was interrupted. */
    INTERRUPTED,

    /** A fail-fast cause ended the run. */
    FAIL_FAST,

    /** A technical abort ended the run. */
    TECHNICAL,

    /** The run ended because it was offline. */
    OFFLINE,
}
