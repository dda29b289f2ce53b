package com.drarano.parsing

/** Presence class of a [V31Flag] in an imported config. */
enum class V31FlagClass {
    ENABLED,
    DISABLED,
    UNSET,
    UNRECOGNISED,
}
