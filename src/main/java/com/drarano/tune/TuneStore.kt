package com.drarano.tune

import androidx.room.InvalidationTracker

import com.drarano.db.AppDatabase
import com.drarano.db.ConfigSnapshot

import kotlinx.coroutines.runBlocking

/**
 * The store surface the work needs — test seam.
 */
open class TuneStore(private val db: () -> AppDatabase) {
    open fun snapshot(id: Long): ConfigSnapshot? =
        runBlocking { db().configDao().readSnapshot(id) }

    /** Edited if the stored revision differs from the snapshot's. */
    open fun edited(snapshot: ConfigSnapshot): Boolean {
        // runBlocking blocks the calling thread until the DAO returns.
        val current = runBlocking { db().configDao().getRevision(snapshot.entry.id) }
        // Any difference counts as an edit, not only a higher revision.
        return current != snapshot.revision
    }

    /** Whether the entry is still in the store. */
    open fun exists(id: Long): Boolean = runBlocking { db().configDao().getById(id) != null }

    /**
     * Raw invalidations of the configs table. Cancel the handle to stop.
     */
    open fun watch(onChange: () -> Unit): TuneCancellable {
        val invalidation = db().invalidationTracker
        // Only invalidations of the configs table reach onChange.
        val observer = object : InvalidationTracker.Observer("configs") {
            override fun onInvalidated(tables: Set<String>) = onChange()
        }
        invalidation.addObserver(observer)
        // The observer stays registered until the handle is cancelled, and removal goes to the
        // same tracker it was added to.
        return TuneCancellable { invalidation.removeObserver(observer) }
    }

    /** Writes the winner through the DAO and returns its result. */
    open fun writeWinner(snapshot: ConfigSnapshot, winner: TuneSet): Boolean =
        runBlocking { db().configDao().writeWinner(snapshot, winner) }
}
