package com.drarano.dnsresolve

/**
 * A consuming component's declared role for one endpoint. Every role except [ALT_MEMBER]
 * (a member of an alternative set) is mandatory.
 */
enum class EndpointRole {
    REQUIRED_SOLE,
    ALT_MEMBER,
    CHAIN_MEMBER,
    PARALLEL,
    REQUIRED_UNCLASSIFIED,
    ;

    /**
     * Defined by exclusion, so every constant other than ALT_MEMBER is mandatory.
     */
    val isMandatory: Boolean get() = this != ALT_MEMBER
}
