/*
 * Converts between stored ProfileTarget rows and the typed RuleTarget variants, in both
 * directions. fromRow picks a variant from targetType and carries value across. toRow goes the
 * other way and takes actionId and id from the caller, since a RuleTarget holds neither. Every
 * variant comes back equal after toRow then fromRow; Geo keeps its source, kind and category
 * because each goes to its own column.
 */
package com.drarano

import com.drarano.db.profile.GeoKind
import com.drarano.db.profile.GeoSource
import com.drarano.db.profile.ProfileTarget
import com.drarano.db.profile.TargetType

sealed class RuleTarget {
    data class Suffix(val value: String) : RuleTarget()
    data class Full(val value: String) : RuleTarget()
    data class Keyword(val value: String) : RuleTarget()
    data class Regex(val value: String) : RuleTarget()
    data class Cidr(val value: String) : RuleTarget()
    object All : RuleTarget()
    data class Geo(val source: GeoSource, val kind: GeoKind, val category: String) : RuleTarget()

    companion object {
        fun fromRow(row: ProfileTarget): RuleTarget = when (row.targetType) {
            TargetType.SUFFIX -> Suffix(row.value)
            TargetType.FULL -> Full(row.value)
            TargetType.KEYWORD -> Keyword(row.value)
            TargetType.REGEX -> Regex(row.value)
            TargetType.CIDR -> Cidr(row.value)
            TargetType.ALL -> All
            TargetType.GEO -> {
                // A GEO row without geoSource throws IllegalStateException naming the row id
                // instead of producing a Geo with no source.
                val source = checkNotNull(row.geoSource) {
                    "GEO target id=${row.id} has null geo_source"
                }
                // geoKind defaults to SITE when null.
                Geo(source, row.geoKind ?: GeoKind.SITE, row.value)
            }
        }

        /**
         * Every branch sets geoSource, null for non-geo types, but only the Geo branch sets
         * geoKind. A Geo target stores its category in value. The id is passed through unchanged,
         * 0 if the caller gives none.
         */
        fun toRow(target: RuleTarget, actionId: Long, id: Long = 0): ProfileTarget = when (target) {
            is Suffix -> ProfileTarget(actionId = actionId, targetType = TargetType.SUFFIX, value = target.value, geoSource = null, id = id)
            is Full -> ProfileTarget(actionId = actionId, targetType = TargetType.FULL, value = target.value, geoSource = null, id = id)
            is Keyword -> ProfileTarget(actionId = actionId, targetType = TargetType.KEYWORD, value = target.value, geoSource = null, id = id)
            is Regex -> ProfileTarget(actionId = actionId, targetType = TargetType.REGEX, value = target.value, geoSource = null, id = id)
            is Cidr -> ProfileTarget(actionId = actionId, targetType = TargetType.CIDR, value = target.value, geoSource = null, id = id)
            // All has no value of its own, so an empty string is written; fromRow never reads
            // value for ALL.
            All -> ProfileTarget(actionId = actionId, targetType = TargetType.ALL, value = "", geoSource = null, id = id)
            is Geo -> ProfileTarget(
                actionId = actionId,
                targetType = TargetType.GEO,
                value = target.category,
                geoSource = target.source,
                geoKind = target.kind,
                id = id,
            )
        }
    }
}

/**
 * 将`GeoSource`映射为对应的标签字符串。
 */
fun GeoSource.getTag(): String = when (this) {
    // The tags are the lower-case constant names. Because this when is exhaustive, a new GeoSource
    // constant without a branch here fails to compile.
    GeoSource.BUNDLED -> "bundled"
    GeoSource.CUSTOM -> "custom"
    GeoSource.ONLINE -> "online"
}
