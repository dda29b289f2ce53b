/*
 * Shows fetched config text in the add sheet, or a failure toast when the content is null or
 * blank.
 */
package com.drarano

import android.net.Uri
import android.widget.Toast

internal class HandleViewIntentShowSuspend(
    private val content: String?,
    private val activity: MainActivity,
    private val uri: Uri,
) {
    suspend operator fun invoke() {
        if (!content.isNullOrBlank()) {
            // The Uri's "name" query parameter is passed along and is null when the Uri has no
            // such parameter.
            activity.showAddSheet(content, uri.getQueryParameter("name"))
        } else {
            Toast.makeText(
                activity,
                "Не удалось скачать конфиг",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
