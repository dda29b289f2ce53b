/*
 * Chains an item-selected listener that may already be on a spinner with a re-sync of the form's
 * dependent views, so the earlier behavior is kept. All constructor fields exist only to be
 * handed, unchanged and in declaration order, to syncVisibility on every selection. The
 * Ref.ObjectRef fields are shared mutable boxes, so values written through element by other
 * holders of the same Ref are seen on each call.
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
 * Цепной [AdapterView.OnItemSelectedListener]: вызывает [existingSourceListener] и затем
 * [syncVisibility]. Если [existingSourceListener] == null — только [syncVisibility].
 */
internal class ChainedItemSelectedListener(
    private val existingSourceListener: AdapterView.OnItemSelectedListener?,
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
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // Runs first so that any change it makes to a spinner selection or a shared Ref is already
        // in place when syncVisibility runs. A null listener is skipped by the safe call, and if
        // it throws, the sync below does not run.
        existingSourceListener?.onItemSelected(parent, view, position, id)
        // Gets no position or id, so it works from the current spinner selections and Ref contents
        // rather than from the item that fired the event.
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
     * A cleared selection neither reaches the wrapped listener nor triggers a sync.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
