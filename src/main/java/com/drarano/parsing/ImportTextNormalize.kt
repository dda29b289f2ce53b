package com.drarano.parsing

/**
 * Normalizes pasted or read import text before it is classified: drops a UTF-8 BOM,
 * unifies line endings to `\n` and trims surrounding whitespace. Empty means nothing to import.
 */
object ImportTextNormalize {

    fun normalize(text: String): String =
        text.removePrefix("\uFEFF")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .trim()
}
