/*
 * Room type converters that map each enum column to its constant name, and a string set to
 * newline-joined text, then back again. Reads use valueOf, so stored names must match the enum
 * constants exactly. Only the GeoSource and GeoKind pairs accept null, passing it straight through
 * in both directions.
 */
package com.drarano.db

import androidx.room.TypeConverter
import com.drarano.db.profile.ActionType
import com.drarano.db.profile.GeoKind
import com.drarano.db.profile.GeoSource
import com.drarano.db.profile.NetworkRuleKind
import com.drarano.db.profile.ProfileScope
import com.drarano.db.profile.TargetType

class Converters {
    // ConfigType enum
    @TypeConverter
    fun fromConfigType(v: ConfigType): String = v.name

    /**
     * An unknown or renamed name makes valueOf throw IllegalArgumentException, which propagates
     * out of the row load.
     */
    @TypeConverter
    fun toConfigType(v: String): ConfigType = ConfigType.valueOf(v)

    // Engine enum
    @TypeConverter
    fun fromEngine(v: Engine): String = v.name

    @TypeConverter
    fun toEngine(v: String): Engine = Engine.valueOf(v)

    // ProfileScope enum
    @TypeConverter
    fun fromProfileScope(v: ProfileScope): String = v.name

    @TypeConverter
    fun toProfileScope(v: String): ProfileScope = ProfileScope.valueOf(v)

    // ActionType enum
    @TypeConverter
    fun fromActionType(v: ActionType): String = v.name

    @TypeConverter
    fun toActionType(v: String): ActionType = ActionType.valueOf(v)

    // TargetType enum
    @TypeConverter
    fun fromTargetType(v: TargetType): String = v.name

    @TypeConverter
    fun toTargetType(v: String): TargetType = TargetType.valueOf(v)

    // GeoSource enum (nullable)
    @TypeConverter
    fun fromGeoSource(v: GeoSource?): String? = v?.name

    @TypeConverter
    fun toGeoSource(v: String?): GeoSource? = v?.let { GeoSource.valueOf(it) }

    // GeoKind enum (nullable)
    @TypeConverter
    fun fromGeoKind(v: GeoKind?): String? = v?.name

    @TypeConverter
    fun toGeoKind(v: String?): GeoKind? = v?.let { GeoKind.valueOf(it) }

    // NetworkRuleKind enum
    @TypeConverter
    fun fromNetworkRuleKind(v: NetworkRuleKind): String = v.name

    @TypeConverter
    fun toNetworkRuleKind(v: String): NetworkRuleKind = NetworkRuleKind.valueOf(v)

    // SplitMode enum
    @TypeConverter
    fun fromSplitMode(v: SettingsStore.SplitMode): String = v.name

    @TypeConverter
    fun toSplitMode(v: String): SettingsStore.SplitMode = SettingsStore.SplitMode.valueOf(v)

    // Set<String>
    @TypeConverter
    fun fromStringSet(v: Set<String>): String = v.joinToString("\n")

    /**
     * Empty text yields an empty set, because splitting "" would give {""}; a set holding only ""
     * therefore also reads back empty. Example: {"a","b"} is stored as "a\nb" and splits back to
     * {"a","b"}, while an element containing a newline comes back as two elements.
     */
    @TypeConverter
    fun toStringSet(v: String): Set<String> =
        if (v.isEmpty()) emptySet() else v.split("\n").toSet()
}
