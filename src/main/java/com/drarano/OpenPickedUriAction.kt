/*
 * Opens the add sheet with text read from a picked file and its filename, or shows a short toast
 * instead.
 */
package com.drarano

import android.widget.Toast

class OpenPickedUriAction(
    private val content: String?,
    private val isImage: Boolean,
    private val activity: MainActivity,
    private val filename: String?,
) {
    fun run() {
        // Blank text fails just like null.
        if (!content.isNullOrBlank()) {
            activity.showAddSheet(content, filename)
        } else {
            // Images get a no-QR-code message, other files a read failure.
            Toast.makeText(
                    activity,
                    if (isImage) "QR-код на изображении не найден" else "Не удалось прочитать файл",
                    Toast.LENGTH_SHORT,
                )
                .show()
        }
    }
}
