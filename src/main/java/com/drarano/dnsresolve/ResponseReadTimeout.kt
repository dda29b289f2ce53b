package com.drarano.dnsresolve

import java.io.IOException

/**
 * Ответ не дочитан за абсолютный предел [budgetMs], а не за предел паузы между байтами.
 */
class ResponseReadTimeout(val budgetMs: Int) : IOException(
    "ответ не прочитан за $budgetMs мс: предел абсолютный, а не по паузе между байтами",
)
