package com.drarano

import com.drarano.db.profile.GeoSource

/**
 * 将`GeoSource`映射为对应的标签字符串。
 */
fun GeoSource.getTag(): String = when (this) {
    // No else branch, so a new GeoSource value fails to compile until tagged.
    GeoSource.BUNDLED -> "bundled"
    GeoSource.CUSTOM -> "custom"
    GeoSource.ONLINE -> "online"
}
