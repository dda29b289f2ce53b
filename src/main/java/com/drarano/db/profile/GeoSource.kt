package com.drarano.db.profile

/**
 * Where geo data is taken from.
 */
enum class GeoSource {
    BUNDLED,
    CUSTOM,
    ONLINE,
}
