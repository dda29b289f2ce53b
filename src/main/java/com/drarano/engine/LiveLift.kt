package com.drarano.engine

import android.content.Context
import com.drarano.db.SettingsStore

/**
 * Durable live lift state kept in the settings store.
 *
 * One record: the opt-in intent bit plus the lift's snapshot and suppression
 * when intended.
 */
object LiveLift {

    /** The rehydrated state: intent bit + (when intended) live snapshot / suppression. */
    data class State(
        val intended: Boolean,
        val snapshot: LiftSnapshot?,
        val suppression: ShareSuppression?,
    )

    /** Records the lift as intended, with its snapshot and suppression. */
    fun mark(ctx: Context, snapshot: LiftSnapshot?, suppression: ShareSuppression?) {
        // Suppression is stored only beside a snapshot.
        val blob = snapshot?.encodeForStore()
        /**
         * Only the cause's wire value is kept, and load rebuilds the suppression from that cause
         * alone.
         */
        val supp = suppression?.takeIf { snapshot != null }?.cause?.wire
        SettingsStore.setLiveLiftState(ctx, intended = true, snapshot = blob, suppression = supp)
    }

    /** Clears the record, together with the snapshot. */
    fun clear(ctx: Context) {
        // Nulls here leave no stale snapshot or suppression for load to revive.
        SettingsStore.setLiveLiftState(ctx, intended = false, snapshot = null, suppression = null)
    }

    /**
     * Rebuilds the stored state. A snapshot blob that fails to decode is
     * dropped, and a suppression without its snapshot is dropped too.
     */
    fun load(ctx: Context): State {
        val d = SettingsStore.liveLiftState(ctx)
        val snap = d.snapshot?.let { LiftSnapshot.decodeFromStore(it) }
        val supp = ShareSuppression.Cause.parse(d.suppression)
            ?.takeIf { snap != null }
            ?.let { ShareSuppression(it) }
        // intended is returned as stored even when the snapshot was dropped, so a State can be
        // intended with no snapshot.
        return State(d.intended, snap, supp)
    }
}
