package com.drarano.ui

import com.drarano.parsing.AwgGeneration

/**
 * There is no else branch, so a new AwgGeneration value fails to compile until it gets a label
 * here.
 */
fun protocolLabelFor(generation: AwgGeneration): String? = when (generation) {
    AwgGeneration.PLAIN_WG     -> "WireGuard"
    AwgGeneration.AMNEZIA_V31  -> "Amnezia 3.1"
    AwgGeneration.AMNEZIA_V3   -> "Amnezia 3.0"
    AwgGeneration.AMNEZIA_LEGACY -> "Amnezia"
    // Вход не из домена AWG — бейдж протокола не рисуем.
    AwgGeneration.NOT_IN_DOMAIN -> null
}
