/*
 * Collects the tuning's effects in one interface. Four methods return state: a handshake fact by
 * tag, an optional network source, whether a test is running and whether the engine is up. The
 * other methods return Unit.
 */
package com.drarano.tune

import com.drarano.MihomoLib
import com.drarano.db.ConfigSnapshot
import com.drarano.engine.MihomoLaunchDocument

/**
 * Ввод–вывод, исполняемый при настройке: каждый метод — один эффект мира.
 */
interface TuneWorkPorts {

    fun journal(line: TuneJournalLine)

    fun progress(text: String)

    fun lift(seq: Int, work: TuneLiftWork, document: MihomoLaunchDocument.Outcome)

    fun readFact(tag: String): MihomoLib.HandshakeFact

    fun quietGap()

    fun networkSource(): TuneNetworkSource?

    fun testRunning(): Boolean

    fun engineUp(): Boolean

    fun verdict(verdict: TuneEffect.Verdict, snapshot: ConfigSnapshot)

    fun afterVerdict(effect: TuneEffect)

    fun startRefused()

    fun dropSupervision()
}
