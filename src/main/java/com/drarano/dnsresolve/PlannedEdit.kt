package com.drarano.dnsresolve

/**
 * Одна правка, ещё не применённая.
 */
data class PlannedEdit(
    val range: TextRange,
    val replacement: String,
    val purpose: EditPurpose,
    val field: String,
)
