package com.drarano.dnsresolve

/** Сайт поля в документе и действие над ним. */
data class DerivedSite(
    val field: String,
    val kind: DerivedSiteKind,
    val range: TextRange,
    val insertTemplate: String? = null,
)
