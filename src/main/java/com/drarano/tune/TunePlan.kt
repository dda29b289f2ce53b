package com.drarano.tune

/**
 * Candidate plan construction. Pure; the order here is the run order.
 */
object TunePlan {

    // Browser fingerprints of the grid.
    val FINGERPRINTS = listOf("chrome", "firefox")

    // Cover domains of the grid, in run order.
    val DOMAINS = listOf("ozon.ru", "ya.ru", "vk.com", "rutube.ru", "dzen.ru")

    /** Protocol of every grid candidate. */
    const val GRID_PROTOCOL = "quic"

    /**
     * The grid with the stock junk delays, then the same grid with i-packets when the
     * config has them, then no masking. Candidates equal to stock or to an earlier
     * candidate are dropped.
     */
    fun build(stock: TuneSet, configHasIPackets: Boolean): List<TuneCandidate> {
        // Before dedupe the plan has 10 grid candidates, 20 when i-packets are present, plus
        // NoMasking: up to 21.
        val raw = buildList {
            addGrid(stock, iPackets = false)
            if (configHasIPackets) addGrid(stock, iPackets = true)
            // No masking comes last.
            add(CandidateKind.NoMasking to stock.copy(false))
        }
        // Dedupe: the TuneSet itself is the key; the first kind wins.
        val seen = HashSet<TuneSet>()
        // Numbers are assigned after filtering, so they run 1..size with no gaps.
        return raw
            .filter { (_, set) -> set != stock && seen.add(set) }
            .mapIndexed { i, (kind, set) -> TuneCandidate(i + 1, kind, set) }
    }

    private fun MutableList<Pair<CandidateKind, TuneSet>>.addGrid(
        stock: TuneSet,
        iPackets: Boolean,
    ) {
        // The fingerprint is the outer loop, so every domain runs with chrome before firefox.
        for (fp in FINGERPRINTS) for (domain in DOMAINS) {
            add(
                CandidateKind.Grid(fp, domain, iPackets) to TuneSet(
                    true,
                    GRID_PROTOCOL,
                    fp,
                    domain,
                    stock.junkDelayMinMs,
                    stock.junkDelayMaxMs,
                    iPackets,
                ),
            )
        }
    }
}
