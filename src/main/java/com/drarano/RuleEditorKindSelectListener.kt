/*
 * Stores the editor's kind spinner, SSID and carrier widgets, both carrier lists and the activity,
 * and forwards them all unchanged to showRuleEditorSyncVisibility whenever an item is selected. It
 * keeps no state of its own, and the lists are shared by reference, so any change the sync call
 * makes to them is seen by other holders of those lists.
 */
package com.drarano

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.drarano.db.profile.NetworkRuleKind

/**
 * On selection, re-syncs which editor fields are visible.
 */
class RuleEditorKindSelectListener(
    private val kindValues: Array<NetworkRuleKind>,
    private val kindSpinner: Spinner,
    private val ssidLabel: View,
    private val ssidInput: EditText,
    private val ssidHint: TextView,
    private val ssidPrefillBtn: TextView,
    private val activity: NetworkRulesActivity,
    private val carrierLabel: View,
    private val carriers: MutableList<String>,
    private val carrierSpinner: Spinner,
    private val carrierEmptyHint: TextView,
    private val carrierOptions: MutableList<String>,
    private val carrierManualInput: EditText,
): AdapterView.OnItemSelectedListener {
    /**
     * The selection arguments go unused; the sync call gets only the fields captured at
     * construction.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Only an alias for the receiver, used to spell out the arguments below.
        val listener = this
        showRuleEditorSyncVisibility(
            kindValues = listener.kindValues,
            kindSpinner = listener.kindSpinner,
            ssidLabel = listener.ssidLabel,
            ssidInput = listener.ssidInput,
            ssidHint = listener.ssidHint,
            ssidPrefillBtn = listener.ssidPrefillBtn,
            activity = listener.activity,
            carrierLabel = listener.carrierLabel,
            carriers = listener.carriers,
            carrierSpinner = listener.carrierSpinner,
            carrierEmptyHint = listener.carrierEmptyHint,
            carrierOptions = listener.carrierOptions,
            carrierManualInput = listener.carrierManualInput,
        )
    }

    /**
     * Does nothing, so visibility stays as it was last synced.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
