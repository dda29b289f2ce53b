/*
 * Enumerates the two scope values, COMMON and PER_CONNECTION.
 */
package com.drarano.db.profile

enum class ProfileScope {
    COMMON,
    PER_CONNECTION
}
