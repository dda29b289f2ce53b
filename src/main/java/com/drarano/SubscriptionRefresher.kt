package com.drarano

/**
 * Maps a refresh [Result] to the renderer's [RefreshButtonDecision],
 * so every UI call site resets its refresh button the same way.
 */
fun SubscriptionRefresher.Result.toButtonDecision(): RefreshButtonDecision = when {
    // Order matters: success wins over skipped, and skipped wins over emptyResponse, when more
    // than one flag is set on the same Result.
    success -> RefreshButtonDecision.Merged
    skipped -> RefreshButtonDecision.LeaveInFlight
    // Server reachable but carried no supported entries — surface the
    // reason; falls back to an empty message when the refresher didn't
    // set one.
    emptyResponse -> RefreshButtonDecision.ShowMessage(
        errorMessage ?: "",
    )
    else -> RefreshButtonDecision.ShowMessage(errorMessage ?: "")
}

/**
 * Whether the [SubscriptionRefreshWorker] should ask WorkManager to
 * retry this run. Empty responses, skipped refreshes and successful
 * merges are terminal for this cycle; everything else is retried.
 */
fun SubscriptionRefresher.Result.shouldRetry(): Boolean =
    !success && !emptyResponse && !skipped
