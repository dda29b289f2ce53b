package com.drarano

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.drarano.db.SettingsStore
import com.drarano.db.profile.GeoBaseUpdater
import java.util.concurrent.TimeUnit

/** Periodic geoip/geosite base update through [GeoBaseUpdater], every [SettingsStore.geoUpdatePeriodHours]. */
class GeoUpdateWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result =
        when (GeoBaseUpdater.updateNow(applicationContext).outcome) {
            GeoBaseUpdater.Outcome.FAILED -> Result.retry()
            else -> Result.success()
        }

    companion object {
        private const val UNIQUE_NAME = "geo-base-update"

        fun enqueue(context: Context) {
            val hours = SettingsStore.geoUpdatePeriodHours(context).toLong()
            val req = PeriodicWorkRequest.Builder(GeoUpdateWorker::class.java, hours, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // UPDATE replaces the period of an already-enqueued request under this name.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME, ExistingPeriodicWorkPolicy.UPDATE, req,
            )
        }
    }
}
