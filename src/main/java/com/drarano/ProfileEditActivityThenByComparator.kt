/*
 * Wraps a base comparator and breaks its ties by the triples' first String, in ascending natural
 * order.
 */
package com.drarano

import java.util.Comparator

class ProfileEditActivityThenByComparator<T>(private val base: Comparator<Triple<String, Int, String>>) : Comparator<Triple<String, Int, String>> {
    override fun compare(a: Triple<String, Int, String>, b: Triple<String, Int, String>): Int = base.compare(a, b).let { if (it != 0) it else compareValues(a.first, b.first) }
}
