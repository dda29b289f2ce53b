/*
 * Suspending MainActivity extension that only delegates to runBatchTest.
 */
package com.drarano

internal suspend fun MainActivity.batchTestRun() {
    runBatchTest()
}
