/*
 * Reads the whole document at a Uri as UTF-8 text, returning null when no stream is opened or
 * reading throws.
 */
package com.drarano

import android.net.Uri

internal class ImportListReadSuspend(
    private val activity: MainActivity,
    private val uri: Uri,
) {
    suspend operator fun invoke(): String? {
        return runCatching {
            activity.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
        }.getOrNull()
    }
}
