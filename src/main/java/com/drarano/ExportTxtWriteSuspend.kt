/*
 * Writes a string as UTF-8 bytes to a Uri through the activity's content resolver.
 */
package com.drarano

import android.net.Uri

internal class ExportTxtWriteSuspend(
    private val activity: MainActivity,
    private val uri: Uri,
    private val content: String,
) {
    suspend operator fun invoke(): Boolean {
        // Any exception from opening or writing the stream is caught and turned into false.
        return runCatching {
            activity.contentResolver.openOutputStream(uri)?.use {
                it.write(content.toByteArray(Charsets.UTF_8))
            }
        }.isSuccess
    }
}
