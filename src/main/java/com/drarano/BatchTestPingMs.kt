/*
 * Suspends until the deferred completes, then returns its value or rethrows its failure.
 */
package com.drarano

import kotlinx.coroutines.CompletableDeferred

suspend fun MainActivity.batchTestPingMs(deferred: CompletableDeferred<Long>): Long =
    deferred.await()
