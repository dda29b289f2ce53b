package com.drarano

import android.content.Context

import com.drarano.db.SettingsStore
import com.drarano.engine.LiftSnapshot

/**
 * Decides whether the kill switch is *effectively* engaged, given the user
 * preference and the live lift state.
 */
object KillSwitchPolicy {

    /**
     * @param ctx Context used to read the saved [com.drarano.db.SettingsStore.killSwitch] pref.
     * @param snapshot Current lift status. Only [com.drarano.engine.LiftSnapshot.mode]
     *   is consulted; a null snapshot or mode counts as TUN-carrying.
     * @return true if the kill switch should actually be enforced: pref is on
     *   AND the active mode is a TUN-carrying mode (or no mode is known).
     */
    fun effectiveKillSwitch(ctx: Context, snapshot: LiftSnapshot?): Boolean {
        // Pref off disables enforcement whatever the lift state.
        if (!SettingsStore.killSwitch(ctx)) return false
        // Unknown state defaults to enforcing rather than leaking traffic.
        return snapshot?.mode?.hasTun ?: true
    }
}
