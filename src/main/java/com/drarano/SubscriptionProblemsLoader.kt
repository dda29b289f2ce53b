/*
 * Returns the problem text map from SubscriptionProblems.all, keyed by Long id.
 */
package com.drarano

class SubscriptionProblemsLoader(private val activity: MainActivity) {
    suspend fun load(): Map<Long, String> {
        return SubscriptionProblems.all(activity)
    }
}
