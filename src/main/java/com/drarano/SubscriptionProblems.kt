package com.drarano

import android.content.Context

/**
 * The last problem of each subscription group (a refused scheme), kept until its next good fetch.
 */
object SubscriptionProblems {
    private const val PREFS = "subscription_problems"

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun record(ctx: Context, groupId: Long, reason: String) {
        prefs(ctx).edit().putString(groupId.toString(), reason).apply()
    }

    fun clear(ctx: Context, groupId: Long) {
        prefs(ctx).edit().remove(groupId.toString()).apply()
    }

    fun all(ctx: Context): Map<Long, String> =
        prefs(ctx).all.mapNotNull { (key, value) ->
            val id = key.toLongOrNull() ?: return@mapNotNull null
            (value as? String)?.let { id to it }
        }.toMap()
}
