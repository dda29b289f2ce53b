/*
 * Keeps references to the rule editor's kind spinner, SSID widgets, carrier widgets, the two
 * carrier string lists and the activity, and hands every one of them unchanged to
 * showRuleEditorSyncVisibility on each selection. The listener has no state of its own; the lists
 * are passed by reference, so any change the sync call makes to them is visible to every other
 * holder.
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
class RuleEditorCarrierSelectListener(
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
     * The position, view and id of the selection are not passed on; only the stored widgets and
     * lists reach the sync call.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Names the receiver so the named arguments below read as field lookups; it adds no
        // behaviour.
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
     * Left empty, so clearing the selection keeps the field visibility from the last sync.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
