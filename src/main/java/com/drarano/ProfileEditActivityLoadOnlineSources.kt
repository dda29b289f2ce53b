package com.drarano

import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import com.drarano.db.profile.GeoCategoryRepository

import kotlin.jvm.internal.Ref

/**
 * Fills the online source spinner with the sources the server returns.
 * Pre-selects [initialOnlineSource] if it is still in that list, else the
 * first source.
 */
internal suspend fun loadOnlineSources(
    repo: GeoCategoryRepository,
    onlineHint: TextView,
    onlineSources: Ref.ObjectRef<List<String>>,
    onlineSourceSpinner: Spinner,
    activity: ProfileEditActivity,
    initialOnlineSource: String?,
    pickedOnlineSource: Ref.ObjectRef<String>
) {
    val srcs = repo.listSources()
    // With no sources, only the hint changes; the source list, spinner and picked source stay as
    // they were.
    if (srcs.isEmpty()) {
        onlineHint.text = "Сервер не вернул ни одного источника"
        return
    }
    onlineSources.element = srcs
    onlineSourceSpinner.adapter = ArrayAdapter(
        activity, android.R.layout.simple_spinner_dropdown_item, srcs
    )
    // Example: initial "b" in [a, b, c] gives 1; null or absent gives 0.
    val pick = initialOnlineSource?.let { srcs.indexOf(it) }?.takeIf { it >= 0 } ?: 0
    // Set here without waiting for the spinner's selection callback.
    pickedOnlineSource.element = srcs[pick]
    onlineSourceSpinner.setSelection(pick)
}
