/*
 * Room loads a ProfileAction together with every ProfileTarget whose action_id column matches that
 * action's id.
 */
package com.drarano.db.profile

import androidx.room.Embedded
import androidx.room.Relation

data class ActionWithTargets(
    @Embedded val action: ProfileAction,
    @Relation(parentColumn = "id", entityColumn = "action_id")
    val targets: List<ProfileTarget>
)
