/*
 * Re-syncs the form's dependent views whenever the spinner it is attached to changes selection,
 * with no earlier listener to chain. Its constructor fields are only stored and handed to
 * syncVisibility in declaration order on every call. The Ref.ObjectRef ones are shared boxes whose
 * element other holders may update between selections.
 */
package com.drarano

import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Spinner
import android.widget.TextView
import com.drarano.db.profile.GeoKind
import com.drarano.db.profile.GeoSource
import com.drarano.db.profile.TargetType
import kotlin.jvm.internal.Ref

/**
 * [AdapterView.OnItemSelectedListener]: на смене значения вызывает [syncVisibility].
 */
internal class SourceTypeItemSelectedListener(
    private val typeValues: Array<TargetType>,
    private val typeSpinner: Spinner,
    private val sourceValues: Array<GeoSource>,
    private val sourceSpinner: Spinner,
    private val kindValues: Array<GeoKind>,
    private val kindSpinner: Spinner,
    private val valueLabel: View,
    private val etValue: AutoCompleteTextView,
    private val sourceLabel: View,
    private val kindLabel: View,
    private val lastCustomKind: Ref.ObjectRef<GeoKind?>,
    private val customCats: Ref.ObjectRef<List<String>>,
    private val customIpCats: List<String>,
    private val customSiteCats: List<String>,
    private val customCatsSet: Ref.ObjectRef<Set<String>>,
    private val customAuto: AutoCompleteTextView,
    private val activity: ProfileEditActivity,
    private val customLabel: View,
    private val customEmptyHint: TextView,
    private val onlineSourceLabel: View,
    private val onlineSourceSpinner: Spinner,
    private val onlineCategoryLabel: View,
    private val onlineCategoryAuto: AutoCompleteTextView,
    private val onlineHint: TextView,
    private val onlineSources: Ref.ObjectRef<List<String>>,
    private val onlineCategories: Ref.ObjectRef<List<String>>,
    private val lastBundledKind: Ref.ObjectRef<GeoKind?>,
) : AdapterView.OnItemSelectedListener {
    /**
     * Android also calls this when the selection is changed from code, so a programmatic selection
     * change on the attached spinner also reaches here and causes a sync.
     */
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // The event arguments are ignored and the sync is given the spinners themselves instead of
        // a position, so the same listener class can be attached to any of them.
        syncVisibility(
            typeValues, typeSpinner, sourceValues, sourceSpinner, kindValues, kindSpinner,
            valueLabel, etValue, sourceLabel, kindLabel, lastCustomKind, customCats,
            customIpCats, customSiteCats, customCatsSet, customAuto, activity,
            customLabel, customEmptyHint,
            onlineSourceLabel, onlineSourceSpinner, onlineCategoryLabel, onlineCategoryAuto,
            onlineHint, onlineSources, onlineCategories, lastBundledKind,
        )
    }

    /**
     * Clearing the selection triggers no sync and leaves the views as they were.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
