package com.drarano

import android.widget.ArrayAdapter
import android.widget.Filter

/**
 * ArrayAdapter whose [Filter] narrows the dropdown by the typed text,
 * matching category name, description and tags.
 */
class ProfileEditActivityCategoryAdapter(
    activity: ProfileEditActivity,
    private val display: List<String>,
    nameByIndex: List<String>,
    descByIndex: List<String>,
    tagsByIndex: List<List<String>>,
    initial: ArrayList<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, initial) {
    private val nameByIndex = nameByIndex
    private val descByIndex = descByIndex
    private val tagsByIndex = tagsByIndex
    /**
     * A new filter is built on each call over the same lists, so display and the three index lists
     * must stay aligned by position.
     */
    override fun getFilter(): Filter = ProfileEditActivityCategoryFilter(display, nameByIndex, descByIndex, tagsByIndex, this)
}
