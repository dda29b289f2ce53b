/*
 * Spinner listener that records the picked online source in the shared pickedOnlineSource cell and
 * asks the activity to load that source's categories into the category autocomplete input.
 */
package com.drarano

import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.TextView

import com.drarano.db.profile.GeoCategoryRepository

import kotlin.jvm.internal.Ref

class ProfileEditActivityOnlineSourceListener(
    private val onlineSources: Ref.ObjectRef<List<String>>,
    private val pickedOnlineSource: Ref.ObjectRef<String>,
    private val onlineHint: TextView,
    private val onlineCategoryAuto: AutoCompleteTextView,
    private val activity: ProfileEditActivity,
    private val repo: GeoCategoryRepository,
    private val onlineCategories: Ref.ObjectRef<List<String>>,
    private val initialOnlineCategory: String?
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Guards the indexed lookup below, since any position would fall outside an empty sources
        // list.
        if (onlineSources.element.isEmpty()) return
        // The cell is written before the load call, so the activity and later readers of the cell
        // already see the new source; initialOnlineCategory is passed again on every selection.
        pickedOnlineSource.element = onlineSources.element[position]
        activity.loadCategoriesFor(
            onlineHint,
            onlineCategoryAuto,
            repo,
            onlineCategories,
            initialOnlineCategory,
            pickedOnlineSource,
            pickedOnlineSource.element!!
        )
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
