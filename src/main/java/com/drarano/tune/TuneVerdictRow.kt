/*
 * Maps each verdict row to the tunnel state after the transition: the rows ending in R end by the
 * system, V_0 to V_2 stay up, and V_3 to V_9 go down.
 */
package com.drarano.tune

/**
 * Строки таблицы вердиктов; каждая несёт состояние туннеля после перехода.
 */
enum class TuneVerdictRow(val tunnel: TunnelAfter) {

    V_0R(TunnelAfter.ENDED_BY_SYSTEM),

    V_0(TunnelAfter.UP),
    V_0A(TunnelAfter.UP),
    V_1(TunnelAfter.UP),
    V_1R(TunnelAfter.ENDED_BY_SYSTEM),
    V_2(TunnelAfter.UP),
    V_2R(TunnelAfter.ENDED_BY_SYSTEM),

    V_3(TunnelAfter.DOWN),
    V_4(TunnelAfter.DOWN),
    V_5(TunnelAfter.DOWN),
    V_6(TunnelAfter.DOWN),
    V_7(TunnelAfter.DOWN),
    V_8(TunnelAfter.DOWN),
    V_9(TunnelAfter.DOWN),
}
