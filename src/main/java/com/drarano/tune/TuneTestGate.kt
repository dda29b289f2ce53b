package com.drarano.tune

import kotlinx.coroutines.Job

/**
 * Whether the stock row's one-tap test is running.
 */
object TuneTestGate {
    /**
     * Volatile so readers on other threads see the latest tracked job.
     */
    @Volatile private var job: Job? = null

    /** True while the tracked stock test job is active. */
    val running: Boolean get() = job?.isActive == true

    /** Tether the stock test's lifetime to the given job. */
    fun track(job: Job) { this.job = job }
}
