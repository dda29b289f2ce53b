/*
 * Suspending MainActivity extension that only delegates to runSingleServerTest.
 */
package com.drarano

import com.drarano.ui.ListItem

internal suspend fun MainActivity.singleServerTestRun(server: ListItem.Server) {
    runSingleServerTest(server)
}
