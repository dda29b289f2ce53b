/*
 * Room relation that loads a Profile with each ProfileAction whose profile_id matches its id.
 */
package com.drarano.db.profile

import androidx.room.Embedded
import androidx.room.Relation

data class ProfileWithActions(
    @Embedded val profile: Profile,
    @Relation(
        entity = ProfileAction::class,
        parentColumn = "id",
        entityColumn = "profile_id",
    )
    val actions: List<ActionWithTargets>,
)
