/*
 * Declares four edit purposes as plain constants, with no fields or behaviour.
 */
package com.drarano.dnsresolve

enum class EditPurpose {
    HOST,

    DERIVED_FILL,

    DERIVED_MATERIALIZE,

    HOST_UNREACHABLE,
}
