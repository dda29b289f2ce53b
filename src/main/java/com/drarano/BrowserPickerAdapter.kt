/*
 * List adapter for a browser picker that greys out and disables any row whose code is "curl";
 * codes must be index-aligned with items.
 */
package com.drarano

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class BrowserPickerAdapter(activity: EditConfigActivity, items: Array<String>, private val codes: Array<String>) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items) {
    override fun isEnabled(position: Int): Boolean = codes[position] != "curl"
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent)
        (v as? TextView)?.isEnabled = isEnabled(position)
        return v
    }
    /**
     * Returning false tells the list that some rows, here any "curl" one, can't be clicked.
     */
    override fun areAllItemsEnabled(): Boolean = false
}
