package com.drarano.dnsresolve

/**
 * Стартовавшее имя: имя, его эшелон и момент старта.
 */
data class StartedName(
    val name: String,
    val echelon: StageEchelon,
    /** Смещение момента старта имени, мс. */
    val startOffsetMs: Long,
)
