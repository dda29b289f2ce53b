/*
 * Dialog button listener that hands each spinner, input, Ref cell and callback captured when the
 * target dialog was built to the activity's onTargetDialogConfirm, so those widgets are read at
 * click time rather than at build time.
 */
package com.drarano

import android.content.DialogInterface
import android.widget.AutoCompleteTextView
import android.widget.Spinner

import com.drarano.db.profile.GeoKind
import com.drarano.db.profile.GeoSource
import com.drarano.db.profile.ProfileTarget
import com.drarano.db.profile.TargetType

import kotlin.jvm.internal.Ref

class ProfileEditActivityDialogClickListener(
    private val types: Array<TargetType>,
    private val typeSpinner: Spinner,
    private val sources: Array<GeoSource>,
    private val sourceSpinner: Spinner,
    private val kinds: Array<GeoKind>,
    private val kindSpinner: Spinner,
    private val firstRef: Ref.ObjectRef<*>,
    private val activity: ProfileEditActivity,
    private val primaryInput: AutoCompleteTextView,
    private val secondRef: Ref.ObjectRef<*>,
    private val thirdRef: Ref.ObjectRef<*>,
    private val fourthRef: Ref.ObjectRef<*>,
    private val thirdSpinner: Spinner,
    private val secondaryInput: AutoCompleteTextView,
    private val tertiaryInput: AutoCompleteTextView,
    private val callback: (ProfileTarget) -> Unit,
    private val target: ProfileTarget
) : DialogInterface.OnClickListener {
    /**
     * The dialog and the pressed button index pass through unchanged, so the activity decides what
     * each button means; the Ref.ObjectRef cells are shared mutable holders, so values written
     * into them after construction are seen here.
     */
    override fun onClick(dialogInterface: DialogInterface?, i: Int) = activity.onTargetDialogConfirm(types, typeSpinner, sources, sourceSpinner, kinds, kindSpinner, firstRef, primaryInput, secondRef, thirdRef, fourthRef, thirdSpinner, secondaryInput, tertiaryInput, callback, target, dialogInterface, i)
}
