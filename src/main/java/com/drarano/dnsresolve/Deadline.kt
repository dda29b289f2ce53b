package com.drarano.dnsresolve

/**
 * Жёсткий дедлайн по монотонным часам.
 */
class Deadline(budgetMs: Int) {
    /**
     * Widening to Long before multiplying avoids Int overflow: 3_000 ms becomes 3_000_000_000 ns.
     */
    private val endNanos = System.nanoTime() + budgetMs * 1_000_000L

    /** Остаток в мс, не меньше 0 (0 означает «уже истёк»). */
    fun remainingMs(): Int {
        val left = (endNanos - System.nanoTime()) / 1_000_000L
        return if (left <= 0) 0 else minOf(left, Int.MAX_VALUE.toLong()).toInt()
    }

    fun expired(): Boolean = remainingMs() <= 0
}
