/*
 * Keeps the form's dependent fields in step with the spinners: every selection change hands the
 * full set of stored views, value arrays and shared Ref.ObjectRef boxes, unchanged and in
 * declaration order, to syncVisibility. It holds no state of its own beyond these references, and
 * its field list and call match SourceTypeItemSelectedListener exactly.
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
 * [AdapterView.OnItemSelectedListener]: при смене выбранного элемента вызывает [syncVisibility].
 * [onNothingSelected] — пустая реализация.
 */
internal class VisibilityItemSelectedListener(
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
     * Called by the AdapterView after its selected position changes; parent, view, position and id
     * go unused.
     */
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // Argument order must match syncVisibility's parameter list. Several parameters share
        // types such as View, Spinner and Ref.ObjectRef<List<String>>, so a swap would still
        // compile but wire in the wrong widget or list.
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
     * Does nothing, so no sync happens when the adapter loses its selection, for example when it
     * becomes empty.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
