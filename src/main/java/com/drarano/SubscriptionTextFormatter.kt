/*
 * Turns one id-to-problem entry into a line, prefixed with the name mapped to that id.
 */
package com.drarano

class SubscriptionTextFormatter(private val names: Map<Long, String>) : (Map.Entry<Long, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<Long, String>): CharSequence {
        val id = entry.key
        val problem = entry.value
        val name = names[id]
        // A missing or blank name yields only the problem text.
        return if (!name.isNullOrBlank()) {
            "$name: $problem"
        } else {
            problem
        }
    }
}
