package com.drarano.dnsresolve

/**
 * Why a configuration was rejected during DNS preparation; one reason per broken
 * precondition.
 */
enum class RejectReason {
    /**
     * A Rejected outcome carries exactly one of these, plus free-text detail.
     */
    FORM_OUT_OF_SUBSET,

    DOCUMENT_UNPARSEABLE,

    MATERIALIZATION_IMPOSSIBLE,

    SIZE_LIMIT_EXCEEDED,

    STRUCTURE_LIMIT_EXCEEDED,

    MANDATORY_ENDPOINT_UNRESOLVED,
}
