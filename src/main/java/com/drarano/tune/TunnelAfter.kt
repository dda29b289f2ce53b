package com.drarano.tune

/** Состояние туннеля после перехода. */
enum class TunnelAfter { UP, ENDED_BY_SYSTEM, DOWN }
