package com.drarano.db.profile

/**
 * Match-kind discriminator for a single ProfileTarget row.
 */
enum class TargetType {
    ALL,
    SUFFIX,
    FULL,
    KEYWORD,
    REGEX,
    CIDR,
    /**
     * Geo rule. Which data set the key belongs to is given by [ProfileTarget.geoKind];
     * where the data comes from is [ProfileTarget.geoSource].
     */
    GEO,
}
