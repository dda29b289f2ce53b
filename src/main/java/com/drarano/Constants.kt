package com.drarano

import android.os.Build

object Constants {

    // TUN interface defaults.
    const val TUN_ADDRESS_V4 = "172.19.0.1"
    const val TUN_PREFIX_V4 = 30
    const val TUN_ADDRESS_V6 = "fd00::1"
    /**
     * A /126 likewise leaves four addresses, mirroring the IPv4 /30.
     */
    const val TUN_PREFIX_V6 = 126
    const val TUN_MTU_DEFAULT = 1500

    // Local SOCKS port used for tests
    const val DEFAULT_TEST_SOCKS_PORT = 10808

    // Timeouts
    const val TEST_TIMEOUT_MS = 10_000L          // Per-server config test timeout
    const val HTTP_CONNECT_TIMEOUT_MS = 15_000   // HTTP connect timeout
    const val HTTP_READ_TIMEOUT_MS = 30_000      // HTTP read timeout

    // Engine stop grace. API 34+ uses the longer grace.
    const val ENGINE_STOP_GRACE_MS = 300L
    const val ENGINE_STOP_GRACE_MS_A34 = 1500L

    /**
     * API 34 is Android 14.
     */
    fun engineStopGraceMs(): Long = if (Build.VERSION.SDK_INT >= 34) {
        ENGINE_STOP_GRACE_MS_A34
    } else {
        ENGINE_STOP_GRACE_MS
    }

    // Automatic engine restart: initial backoff, backoff cap and attempt limit.
    const val AUTO_RESTART_BACKOFF_MS = 5_000L
    const val AUTO_RESTART_BACKOFF_MAX_MS = 60_000L
    /**
     * Attempts beyond 20 are not made, even at the 60 s backoff cap.
     */
    const val AUTO_RESTART_MAX_ATTEMPTS = 20

    // Connectivity probe timeout and quorum.
    const val CONNECTIVITY_PROBE_TIMEOUT_MS = 5000
    const val CONNECTIVITY_PROBE_QUORUM = 2

    // Shared timeout budget across start stages.
    const val START_STAGE_BUDGET_MS = 16_000

    // Sub-refresh scheduler cadence.
    const val SUB_REFRESH_PERIODIC_HOURS = 12L

    // Subscription refresh age past which a cached subscription counts as stale.
    const val SUB_REFRESH_STALE_MS = 6L * 60 * 60 * 1_000

    /**
     * mihomo gets its own, larger retry count of 6.
     */
    const val FIRST_CHECK_MAX_RETRIES = 1

    /** First-check retries on mihomo. */
    const val FIRST_CHECK_MAX_RETRIES_MIHOMO = 6

    /** Consecutive zero-progress CONNECT stalls before the first check aborts. */
    const val FIRST_CHECK_STALL_LIMIT = 8

    /** Maximum soft redials on mihomo. */
    const val MIHOMO_SOFT_REDIAL_MAX = 3

    /**
     * Kill-switch deferred-protection watcher: retry interval and the maximum
     * number of attempts, so a watcher can't spin forever.
     */
    const val KILL_SWITCH_RETRY_INTERVAL_MS = 60_000L
    /**
     * At a 60 s interval, 6 attempts make the watcher give up after about 6 minutes.
     */
    const val KILL_SWITCH_MAX_RETRIES = 6

    /**
     * Failover attempts before we stop silently rotating through the candidate
     * list.
     */
    const val FAILOVER_MAX_HOPS = 15

    /** No-network recovery escalation budget. */
    const val NO_NETWORK_MAX_ESCALATIONS = 2

    /**
     * Consecutive healthy probes required to clear the proxy-failure streak.
     */
    const val HEALTHY_STREAK_TO_CLEAR = 3

    /**
     * Carrier-handoff outage length after which a full engine restart is used
     * instead of a lighter recovery.
     */
    const val HANDOFF_FULL_RESTART_AFTER_OUTAGE_MS = 25_000L

    /** Minimum spacing between handoff full restarts (rate-limit cost cap). */
    const val HANDOFF_RESTART_MIN_INTERVAL_MS = 60_000L

    /**
     * Direct-reach flap guard: a line that was last seen answering within this
     * window when it fails is treated as a flap, not a death.
     */
    const val DIRECT_REACH_FLAP_WINDOW_MS = 90 * 1000L

    /**
     * Foreground entries within this window of the previous one reuse the
     * cached result.
     */
    const val FOREGROUND_ENTRY_WINDOW_MS = 5_000L
}
