package com.drarano.db.profile

/**
 * Type of geo data used for a routing rule condition.
 *
 *  - [SITE] → `geosite` (domain-based categories)
 *  - [IP]   → `geoip`  (IP-CIDR-based categories)
 */
enum class GeoKind {
    /**
     * GeoCategoryRepository defaults a manifest's kind to "geosite", the string SITE maps to.
     */
    SITE,
    IP,
}
