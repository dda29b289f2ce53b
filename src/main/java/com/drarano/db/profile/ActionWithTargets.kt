package com.drarano.db.profile

/**
 * Data-class equality compares the action and the whole target list.
 */
data class ActionWithTargets(
    val action: ProfileAction,
    val targets: List<ProfileTarget>
)
