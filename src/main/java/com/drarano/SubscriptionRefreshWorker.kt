/*
 * Refreshes every top-level subscription in a WorkManager job that runs only with a connected
 * network. The job asks WorkManager to retry if any refresh reports a retryable failure. enqueue
 * schedules the job under one unique name with KEEP, so calling it again leaves an existing
 * schedule unchanged.
 */
package com.drarano

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigType
import java.util.concurrent.TimeUnit

class SubscriptionRefreshWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val db = AppDatabase.get(applicationContext)
        val dao = db.configDao()

        // Only top-level SUBSCRIPTION rows; entries with a parentId are skipped.
        val subs = dao.getAll().filter { it.type == ConfigType.SUBSCRIPTION && it.parentId == null }
        // Every subscription is still refreshed after one fails. A single retryable result makes
        // the whole run retry, and the next run refreshes all of them again.
        var transientFailure = false
        for (sub in subs) {
            val r = SubscriptionRefresher.refresh(applicationContext, db, sub)
            // Empty, skipped and successful results never set this, since shouldRetry is false for
            // them.
            if (r.shouldRetry()) transientFailure = true
        }
        return if (transientFailure) Result.retry() else Result.success()
    }

    companion object {
        private const val UNIQUE_NAME = "subscription-refresh"

        fun enqueue(context: Context) {
            val req = PeriodicWorkRequest.Builder(SubscriptionRefreshWorker::class.java, Constants.SUB_REFRESH_PERIODIC_HOURS, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, req,
            )
        }
    }
}
