/*
 * A callable that calls failoverStart with the sibling's id, the service and the ticket, blocking
 * the calling thread with runBlocking until it returns.
 */
package com.drarano

import android.content.Context

import com.drarano.db.ConfigEntry

import kotlinx.coroutines.runBlocking

internal class TryFailoverHopProceed(
    private val service: TunVpnService,
    private val ctx: Context,
    private val sibling: ConfigEntry,
    private val ticket: TunVpnService.AutomationTicket
) : () -> Unit {
    override fun invoke() = runBlocking { failoverStart(ctx, sibling.id, service, ticket) }
}
