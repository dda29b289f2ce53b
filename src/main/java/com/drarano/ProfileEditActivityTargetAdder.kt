/*
 * Callback that appends a newly created target to the shared working list and redraws all target
 * rows in the container.
 */
package com.drarano

import android.widget.LinearLayout

import com.drarano.db.profile.ProfileTarget

internal class ProfileEditActivityTargetAdder(
    private val workingTargets: MutableList<ProfileTarget>,
    private val targetsContainer: LinearLayout,
    private val activity: ProfileEditActivity
) : (ProfileTarget) -> Unit {
    override fun invoke(added: ProfileTarget) { workingTargets.add(added); activity.renderTargets(targetsContainer, workingTargets) }
}
