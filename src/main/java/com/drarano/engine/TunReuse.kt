package com.drarano.engine

/**
 * Decides whether a running Tun anchor may be reused or the interface must be
 * re-established: no open anchor or an unknown anchor spec always requires
 * re-establishing, otherwise the first difference named by
 * [TunSpec.firstDifference] does.
 */
internal object TunReuse {

    /** Non-null: reason token why the Tun must be re-established. Null: the anchor can be reused. */
    fun reasonToEstablish(anchorOpen: Boolean, anchorSpec: TunSpec?, wanted: TunSpec): String? = when {
        // Order matters: a closed anchor is reported before an unknown spec, and only then is the
        // spec compared.
        !anchorOpen -> "no_anchor"
        anchorSpec == null -> "anchor_spec_unknown"
        else -> anchorSpec.firstDifference(wanted)?.let { "spec_differs:$it" }
    }
}
