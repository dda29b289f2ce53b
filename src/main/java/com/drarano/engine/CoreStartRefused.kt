package com.drarano.engine

/**
 * Отказ mihomo при старте. [answer] — сама строка ответа ядра, без перевода.
 */
class CoreStartRefused(val answer: String) : RuntimeException("mihomoStart: $answer")
