/*
 * Orders triples by their Int second component, largest first, by swapping the arguments.
 */
package com.drarano

import java.util.Comparator

class ProfileEditActivityCompareByDescending<T> : Comparator<Triple<String, Int, String>> {
    override fun compare(a: Triple<String, Int, String>, b: Triple<String, Int, String>): Int = compareValues(b.second, a.second)
}
