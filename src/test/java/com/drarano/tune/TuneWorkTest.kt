/*
 * Tests of TuneWorkHost running TuneMachine over a TunePlan for an AWG entry, with every side
 * effect routed through the inner Ports class. For each lift, Ports records the work's candidate
 * in lifts and then runs the test's answer lambda on that work. The lambda reports ready, delivers
 * a lift fact or cancels the host. Verdicts come back through a blocking queue. The host queues
 * its work on a single-thread scheduled executor, and tune() blocks on the verdict queue for up to
 * ten seconds.
 */
package com.drarano.tune

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.drarano.MihomoLib
import com.drarano.ResolveFailureKind
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigSnapshot
import com.drarano.db.ConfigType
import com.drarano.db.Engine
import com.drarano.engine.LiftSnapshot
import com.drarano.engine.MihomoLaunchDocument
import com.drarano.engine.SnapshotBuild
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tune work's rounds: [TuneWorkHost] driving [TuneMachine] over the plan, with the lifts answered here. */
@RunWith(RobolectricTestRunner::class)
class TuneWorkTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db get() = AppDatabase.get(app)
    /**
     * Candidates in the order they were lifted; a null entry is a lift with no candidate set, as
     * the first lift of the winner test shows.
     */
    private val lifts = mutableListOf<TuneSet?>()
    /**
     * Filled by Ports.verdict and drained by tune() with a timeout.
     */
    private val verdicts = LinkedBlockingQueue<TuneEffect.Verdict>()
    /**
     * Runs as an extension on the lift work, so a test can read candidate and call ready() or
     * deliver(...) directly; each test sets it before calling tune().
     */
    private var answer: TuneLiftWork.() -> Unit = {}
    /**
     * Tests compare lifts and winners with this plan's entries, so it has to list candidates in
     * the order the host lifts them for the stored entry.
     */
    private val plan = TunePlan.build(TuneSet.stockOf(ConfigEntry(name = "", type = ConfigType.RAW_CONFIG, engine = Engine.AUTO, rawContent = AWG_CONF)), false)
    private val host = TuneWorkHost(
        Ports(), TuneStore { db },
        object : TuneClock { override fun nowMs() = System.currentTimeMillis() },
        ExecutorTuneQueue(Executors.newSingleThreadScheduledExecutor()),
    )

    /** Runs a tune of a fresh AWG entry; the verdict and the entry as stored after it. */
    private fun tune(): Pair<TuneEffect.Verdict, ConfigEntry> {
        thread { db.clearAllTables() }.join()
        val id = runBlocking { db.configDao().insert(ConfigEntry(name = "AWG", type = ConfigType.RAW_CONFIG, engine = Engine.AUTO, rawContent = AWG_CONF)) }
        // The snapshot result is cast to Built, so any other SnapshotBuild result fails here with
        // a ClassCastException, and the host must answer STARTED.
        assertEquals(TuneWorkHost.StartAnswer.STARTED, host.start(id, (LiftSnapshot.fromSettings(app) as SnapshotBuild.Built).snapshot))
        // A ten-second wait; with no verdict the test fails with "no verdict" instead of hanging.
        val verdict = checkNotNull(verdicts.poll(10, TimeUnit.SECONDS)) { "no verdict" }
        return verdict to runBlocking { db.configDao().getById(id)!! }
    }

    @Test
    fun secondCandidateThatHandshakesIsTheWinnerWritten() {
        // Only plan[1]'s candidate handshakes, while the null lift and plan[0] get NO_HANDSHAKE,
        // so three lifts run and plan[1] wins with row V_1 and is written to the entry.
        answer = { if (candidate == plan[1].set) ready() else deliver(NO_HANDSHAKE) }
        val (verdict, stored) = tune()
        assertEquals(listOf(null, plan[0].set, plan[1].set), lifts)
        assertEquals(TuneVerdictRow.V_1 to plan[1], verdict.row to verdict.winner)
        assertEquals(plan[1].set, TuneSet.stockOf(stored))
    }

    @Test
    fun failFastCauseEndsTheRunWithItsVerdict() {
        // The lift with no candidate gets no handshake and the next one fails at the resolve stage
        // with the chain exhausted; that cause ends the run after two lifts with V_4 naming
        // awg.example, and masking stays off in the stored entry.
        answer = { deliver(if (candidate == null) NO_HANDSHAKE else LiftSource.ResolveStage(ResolveFailureKind.CHAIN_EXHAUSTED)) }
        val (verdict, stored) = tune()
        assertEquals(2, lifts.size)
        assertEquals(TuneVerdictRow.V_4 to FailFastCause.Dns("awg.example"), verdict.row to verdict.failFast)
        assertEquals(false, stored.maskingEnabled)
    }

    @Test
    fun cancelStopsTheRun() {
        // Cancelling inside the first lift ends the run with V_3 after that one lift, and
        // afterwards the host is not running.
        answer = { host.cancel() }
        val (verdict, _) = tune()
        assertEquals(TuneVerdictRow.V_3 to 1, verdict.row to lifts.size)
        assertEquals(false, host.running)
    }

    private inner class Ports : TuneWorkPorts {
        override fun lift(seq: Int, work: TuneLiftWork, document: MihomoLaunchDocument.Outcome) {
            // Recorded before the answer runs, so a lift that cancels the host is still counted.
            lifts += work.candidate
            work.answer()
        }
        /**
         * Every read reports a handshake at the current time in milliseconds times 1_000_000,
         * which is nanoseconds.
         */
        override fun readFact(tag: String) = MihomoLib.HandshakeFact.Handshake(System.currentTimeMillis() * 1_000_000)
        override fun verdict(verdict: TuneEffect.Verdict, snapshot: ConfigSnapshot) = verdicts.put(verdict)
        override fun journal(line: TuneJournalLine) = Unit
        override fun progress(text: String) = Unit
        override fun quietGap() = Unit
        /**
         * No network source, no running test and no engine up are reported to the host.
         */
        override fun networkSource(): TuneNetworkSource? = null
        override fun testRunning() = false
        override fun engineUp() = false
        override fun afterVerdict(effect: TuneEffect) = Unit
        override fun startRefused() = Unit
        override fun dropSupervision() = Unit
    }

    private companion object {
        /** A lift whose window closed with no handshake, as the host reports it. */
        val NO_HANDSHAKE = LiftSource.Fact(MihomoLib.HandshakeFact.None, false, true, true)
    }
}
