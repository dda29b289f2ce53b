/*
 * Fetches a config from a URL, then passes the text to the display step on the main thread.
 */
package com.drarano

import android.net.Uri
import com.drarano.dnsresolve.AppFetch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HandleViewIntentFetchSuspend(
    private val url: String,
    private val activity: MainActivity,
    private val uri: Uri,
) {
    suspend operator fun invoke() {
        // Any failure while fetching becomes null, which the display step handles the same way as
        // a blank download.
        val content = runCatching {
            MainActivity.fetchExternalConfig(url, AppFetch.forApp(activity))
        }.getOrNull()
        withContext(Dispatchers.Main) {
            HandleViewIntentShowSuspend(content, activity, uri)()
        }
    }
}
