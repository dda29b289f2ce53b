/*
 * Forwards a tap on a target row to the activity's onTargetRowClick, along with the target, list,
 * index and row layout it was built with.
 */
package com.drarano

import android.view.View
import android.widget.LinearLayout

import com.drarano.db.profile.ProfileTarget

class ProfileEditActivityClickListener(
    private val activity: ProfileEditActivity,
    private val target: ProfileTarget,
    private val list: List<String>,
    private val index: Int,
    private val layout: LinearLayout
) : View.OnClickListener {
    override fun onClick(view: View) = activity.onTargetRowClick(target, list, index, layout, view)
}
