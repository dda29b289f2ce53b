package com.drarano.dnsresolve

/**
 * Полуоткрытый диапазон в тексте — `[start, endExclusive)`.
 *
 * @property start нижняя граница диапазона: `>= 0`.
 * @property endExclusive верхняя граница (не включая): `>= start`.
 */
data class TextRange(
    val start: Int,
    val endExclusive: Int,
) {

    /**
     * Both checks throw IllegalArgumentException. For example, TextRange(3, 3) is a valid
     * insertion point and TextRange(5, 2) is rejected. Because of this, length is never negative.
     */
    init {
        require(start >= 0) { "start must not be negative: $start" }
        require(endExclusive >= start) { "endExclusive $endExclusive < start $start" }
    }

    /** Длина диапазона = `endExclusive - start`. */
    val length: Int get() = endExclusive - start

    /** Нулевая длина — позиция вставки. */
    val isInsertionPoint: Boolean get() = start == endExclusive

    /** Пересекаются ли два диапазона в **положительной** длине. */
    fun overlaps(other: TextRange): Boolean =
        start < other.endExclusive && other.start < endExclusive &&
            length > 0 && other.length > 0
}
