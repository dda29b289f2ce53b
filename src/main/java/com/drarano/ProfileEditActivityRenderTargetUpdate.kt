/*
 * Callback that replaces the target at its fixed index in the shared working list with the edited
 * one, then redraws every target row.
 */
package com.drarano

import android.widget.LinearLayout

import com.drarano.db.profile.ProfileTarget

internal class ProfileEditActivityRenderTargetUpdate(
    private val workingTargets: MutableList<ProfileTarget>,
    private val index: Int,
    private val targetsContainer: LinearLayout,
    private val activity: ProfileEditActivity
) : (ProfileTarget) -> Unit {
    override fun invoke(updated: ProfileTarget) { workingTargets[index] = updated; activity.renderTargets(targetsContainer, workingTargets) }
}
