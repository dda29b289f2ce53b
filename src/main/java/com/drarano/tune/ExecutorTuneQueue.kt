package com.drarano.tune

import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The [TuneQueue] backed by a [ScheduledExecutorService].
 *
 * A rejected execution (executor already shut down) is swallowed.
 */
public class ExecutorTuneQueue(
    private val executor: ScheduledExecutorService,
) : TuneQueue {
    override fun post(task: () -> Unit) {
        try {
            executor.execute { task() }
        } catch (e: RejectedExecutionException) {
            // executor already shut down — enqueue lost, same as a cancel
        }
    }

    /**
     * The returned handle only stops a run that has not started yet.
     */
    override fun schedule(delayMs: Long, task: () -> Unit): TuneCancellable =
        try {
            val future = executor.schedule({ task() }, delayMs, TimeUnit.MILLISECONDS)
            // mayInterruptIfRunning = false: a task already running is not interrupted.
            TuneCancellable { future.cancel(false) }
        } catch (e: RejectedExecutionException) {
            // The executor refused the task, so it never runs and cancelling has nothing to stop.
            TuneCancellable { }
        }
}
