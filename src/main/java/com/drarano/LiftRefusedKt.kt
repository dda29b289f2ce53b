@file:JvmName("LiftRefusedKt")

package com.drarano

/** Короткая самоочевидная причина отказа LOCKDOWN_INCOMPATIBLE. */
private const val LOCKDOWN_INCOMPATIBLE_TEXT: String =
    "Постоянный VPN с блокировкой соединений несовместим с режимом «Только прокси»: " +
        "выключите блокировку или выберите режим с VPN"
