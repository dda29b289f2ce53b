package com.drarano.dnsresolve

/**
 * Пределы разбора документа.
 *
 * @param maxSizeBytes предел размера документа в байтах UTF-8.
 * @param maxDepth предел глубины.
 * @param maxEndpointNodes предел числа узлов.
 * @param maxDepthBackstop запасной потолок глубины.
 * @param maxCodePoints предел числа кодовых точек.
 */
data class DocumentLimits(
    val maxSizeBytes: Int,
    val maxDepth: Int,
    val maxEndpointNodes: Int,
    val maxDepthBackstop: Int,
    val maxCodePoints: Int,
) {
    /** Проверка размера в байтах UTF-8, а не в символах строки.
     * null, если документ укладывается в предел. */
    fun rejectIfOversized(document: String): LocateOutcome.Rejected? {
        // Kotlin's toByteArray() encodes as UTF-8, so "й" counts as 2 bytes although it is one
        // character.
        val size = document.toByteArray().size
        // A document exactly at the limit is accepted.
        if (size <= maxSizeBytes) return null
        return LocateOutcome.Rejected(
            reason = RejectReason.SIZE_LIMIT_EXCEEDED,
            detail = "размер документа $size байт UTF-8 превышает предел $maxSizeBytes",
        )
    }

    companion object {
        /** Предел числа узлов по умолчанию. */
        const val NORMATIVE_MAX_ENDPOINT_NODES = 1024

        /** Размер документа в байтах UTF-8 по умолчанию. */
        const val NORMATIVE_MAX_SIZE_BYTES = 512 * 1024

        /** Пределы по умолчанию. */
        val DEFAULT = DocumentLimits(
            maxSizeBytes = NORMATIVE_MAX_SIZE_BYTES,
            maxDepth = 64,
            maxEndpointNodes = NORMATIVE_MAX_ENDPOINT_NODES,
            maxDepthBackstop = 72,
            maxCodePoints = 781312,
        )

        /**
         * Equals (253 − 2) × 1024 = 257024, built from the constants below. DEFAULT.maxCodePoints
         * is 524288 + 257024 = 781312.
         */
        const val MAX_SUBSTITUTION_SHRINK = 257024

        /** Длина самого короткого литерала в кодовых точках. */
        private const val SHORTEST_LITERAL_CODE_POINTS = 2

        /** Наибольшая длина имени хоста в кодовых точках. */
        private const val MAX_HOST_NAME_CODE_POINTS = 253
    }
}
