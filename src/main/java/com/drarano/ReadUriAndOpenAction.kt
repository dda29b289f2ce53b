/*
 * Passes non-blank file text to the add sheet without a filename; null or blank text only shows a
 * toast.
 */
package com.drarano

import android.widget.Toast

class ReadUriAndOpenAction(private val content: String?, private val activity: MainActivity) {
    fun run() {
        if (!content.isNullOrBlank()) {
            activity.showAddSheet(content)
        } else {
            Toast.makeText(activity, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
        }
    }
}
