/*
 * Spinner listener that, on each type selection, asks the activity to sync the routing label and
 * routing spinner visibility with the type spinner; clearing the selection does nothing.
 */
package com.drarano

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

class ProfileEditActivityTypeSelectionListener(
    private val typeSpinner: Spinner,
    private val activity: ProfileEditActivity,
    private val routingLabel: View,
    private val routingSpinner: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, j: Long) =
        activity.syncParallelVisibility(typeSpinner, routingLabel, routingSpinner)
    override fun onNothingSelected(adapterView: AdapterView<*>?) {}
}
