/*
 * Suspends until the deferred completes, then returns its value or rethrows its failure.
 */
package com.drarano

import kotlinx.coroutines.CompletableDeferred

suspend fun MainActivity.singleServerTestPingMs(deferred: CompletableDeferred<Long>): Long =
    deferred.await()
