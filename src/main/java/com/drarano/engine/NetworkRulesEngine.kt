/*
 * Decides which saved connection the tunnel should use from the device's current underlying
 * network, and then acts on that choice. currentNetwork collects transport flags, the SSID and
 * carrier names. matchRule picks a rule from the stored list. applyForCurrent compares the match
 * with the rule id kept in SettingsStore, then stops the tunnel, starts another connection in the
 * background or records a no-op. The no-op logger keeps state across calls behind one lock, so
 * repeated identical outcomes are collapsed in DiagLog.
 */
package com.drarano.engine

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.drarano.AutoConnector
import com.drarano.DiagLog
import com.drarano.TunVpnService
import com.drarano.db.AppDatabase
import com.drarano.db.SettingsStore
import com.drarano.db.profile.NetworkRule
import com.drarano.db.profile.NetworkRuleKind
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object NetworkRulesEngine {

    private const val TAG = "NetworkRulesEngine"

    /**
     * The two flags are set independently from different networks, so both can be true at once;
     * wifiSsid stays null when Wi-Fi is absent or its name cannot be read.
     */
    data class CurrentNetwork(
        val isWifi: Boolean,
        val isCellular: Boolean,
        val wifiSsid: String?,
        val cellularCarriers: List<String>
    )

    /**
     * If ConnectivityManager is unavailable, the result reports neither Wi-Fi nor cellular.
     */
    fun currentNetwork(ctx: Context): CurrentNetwork {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return CurrentNetwork(false, false, null, emptyList())
        var isWifi = false
        var isCellular = false
        for (net in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(net) ?: continue
            // VPN networks are skipped so the tunnel itself is never counted; only the physical
            // transports beneath it decide the flags.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) isWifi = true
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) isCellular = true
        }
        /**
         * The SSID and carriers are read only for transports that are actually present, which
         * avoids permission-guarded calls otherwise.
         */
        val ssid = if (isWifi) readCurrentSsid(ctx) else null
        val carriers = if (isCellular) readCarrierNames(ctx) else emptyList<String>()
        return CurrentNetwork(isWifi, isCellular, ssid, carriers)
    }

    /**
     * The first rule in list order that fits wins, so list order is the priority. For example,
     * with [WIFI_SSID "Home", ANY_WIFI] and the SSID "home", the first rule is returned because
     * the comparison ignores case. Rules whose matchValue is blank after trimming never match.
     */
    fun matchRule(
        rules: List<NetworkRule>,
        net: CurrentNetwork
    ): NetworkRule? {
        for (rule in rules) {
            when (rule.kind) {
                NetworkRuleKind.ANY_WIFI -> if (net.isWifi) return rule
                NetworkRuleKind.WIFI_SSID -> {
                    val match = rule.matchValue?.trim()
                    // An unreadable SSID (null) makes every WIFI_SSID rule fail, even while Wi-Fi
                    // is up.
                    if (net.isWifi && !match.isNullOrEmpty()
                        && net.wifiSsid?.equals(match, ignoreCase = true) == true
                    ) return rule
                }
                NetworkRuleKind.ANY_CELLULAR -> if (net.isCellular) return rule
                NetworkRuleKind.CELLULAR_CARRIER -> {
                    val match = rule.matchValue?.trim()
                    if (net.isCellular && !match.isNullOrEmpty()
                        && net.cellularCarriers.any { it.equals(match, ignoreCase = true) }
                    ) return rule
                }
            }
        }
        return null
    }

    /**
     * This is a read-only lookup that changes no stored state. It returns null on a database
     * error, an empty rule list or no match.
     */
    fun matchForCurrent(ctx: Context): NetworkRule? {
        val dao = AppDatabase.get(ctx).networkRuleDao()
        val rules = try {
            dao.listAll()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "loading network rules failed", e)
            return null
        }
        if (rules.isEmpty()) return null
        return matchRule(rules, currentNetwork(ctx))
    }

    /**
     * The lock guards the three fields below. suppressedNoops counts repeats since the last
     * written line, and lastNoopLoggedAt uses elapsedRealtime.
     */
    private val noopLogLock = Any()
    private var suppressedNoops = 0
    private var lastNoopPayload: String? = null
    private var lastNoopLoggedAt = 0L
    /**
     * 15 × 60 × 1000 = 900,000 ms.
     */
    private const val RULES_HEARTBEAT_MS = 15L * 60L * 1000L

    // Repeated identical no-op results are only logged again after the heartbeat interval.
    private fun logNoop(vararg fields: Pair<String, Any?>) {
        // For example, ("action" to "same_rule", "rule" to 7) becomes "action=same_rule rule=7".
        val payload = fields.joinToString(" ") { (k, v) -> "$k=$v" }
        val now = android.os.SystemClock.elapsedRealtime()
        synchronized(noopLogLock) {
            // Suppose an identical payload is logged at t=0 and three repeats arrive within 15
            // minutes. Those three return silently with the count at 3. A fourth repeat at 16
            // minutes logs repeated=4, and the count is then reset.
            if (payload == lastNoopPayload) {
                suppressedNoops++
                if (now - lastNoopLoggedAt < RULES_HEARTBEAT_MS) return
                DiagLog.info("rules.apply", *fields, "repeated" to suppressedNoops)
            } else {
                // When the payload changes, a summary of the previous payload's suppressed repeats
                // is written first.
                if (suppressedNoops > 0) {
                    DiagLog.info(
                        "rules.apply.repeated",
                        "of" to lastNoopPayload,
                        "n" to suppressedNoops
                    )
                }
                DiagLog.info("rules.apply", *fields)
            }
            // Only the two logging branches reach this point; the early return above leaves the
            // timestamp untouched.
            lastNoopPayload = payload
            lastNoopLoggedAt = now
            suppressedNoops = 0
        }
    }

    /**
     * Called before a real disconnect or switch. It flushes any pending summary and clears the
     * last payload, so the next no-op is logged at once even if it equals the previous one.
     */
    private fun resetNoopSuppression() {
        synchronized(noopLogLock) {
            if (suppressedNoops > 0) {
                DiagLog.info(
                    "rules.apply.repeated",
                    "of" to lastNoopPayload,
                    "n" to suppressedNoops
                )
            }
            lastNoopPayload = null
            lastNoopLoggedAt = 0L
            suppressedNoops = 0
        }
    }

    /**
     * SAME_RULE also covers the case where the tunnel already runs the matched connection.
     */
    enum class Action { SWITCHED, DISCONNECTED, IGNORED, NO_RULES, SAME_RULE }

    fun applyForCurrent(ctx: Context): Action {
        val dao = AppDatabase.get(ctx).networkRuleDao()
        // A database failure returns NO_RULES without going through the no-op logger.
        val rules = try {
            dao.listAll()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "load rules failed", e)
            return Action.NO_RULES
        }
        if (rules.isEmpty()) {
            logNoop("action" to "no_rules")
            return Action.NO_RULES
        }

        val net = currentNetwork(ctx)
        val matched = matchRule(rules, net)
        val prevRuleId = SettingsStore.currentRuleId(ctx)
        // The previous rule is looked up only in the current list, so a deleted rule yields null
        // and can never trigger a disconnect.
        val prevRule = if (prevRuleId > 0) rules.firstOrNull { it.id == prevRuleId } else null
        DiagLog.info(
            "rules.eval",
            "wifi" to net.isWifi,
            "ssid" to (net.wifiSsid ?: ""),
            "cellular" to net.isCellular,
            "carriers" to net.cellularCarriers.joinToString(","),
            "matched_rule" to (matched?.id ?: -1L),
            "matched_conn" to (matched?.connectionId ?: -1L),
            "prev_rule" to prevRuleId
        )

        if (matched == null) {
            // Wi-Fi is up but its name is unknown, for example because location permission is
            // missing. In that case a WIFI_SSID rule cannot be judged as lost.
            val ambiguousWifi = net.isWifi && net.wifiSsid == null
            // Disconnecting needs a previous rule with disconnectOnLoss set, unless the loss may
            // only reflect the unreadable SSID.
            if (prevRule != null && prevRule.disconnectOnLoss &&
                !(ambiguousWifi && prevRule.kind == NetworkRuleKind.WIFI_SSID)
            ) {
                resetNoopSuppression()
                DiagLog.info(
                    "rules.apply",
                    "action" to "disconnected",
                    "reason" to "prev_rule_${prevRule.id}_disconnect_on_loss"
                )
                val stop = android.content.Intent(ctx, TunVpnService::class.java)
                    .setAction("com.drarano.STOP")
                    .putExtra("stop_origin", "rule")
                ctx.startService(stop)
                // Clearing the id stops the next evaluation from sending a second stop.
                SettingsStore.setCurrentRuleId(ctx, -1L)
                return Action.DISCONNECTED
            }

            // When the SSID is ambiguous, the stored rule is kept so that a later readable SSID is
            // still compared against it.
            if (!ambiguousWifi) {
                SettingsStore.setCurrentRuleId(ctx, -1L)
            }
            logNoop("action" to "ignored", "ambiguous_wifi" to ambiguousWifi)
            return Action.IGNORED
        }

        // The rule is unchanged, so nothing is restarted.
        if (prevRule?.id == matched.id) {
            logNoop("action" to "same_rule", "rule" to matched.id)
            return Action.SAME_RULE
        }

        // The tunnel already carries the matched connection, so only the rule id is recorded and
        // no reconnect takes place.
        if (TunVpnService.isRunning() && TunVpnService.runningEntryId == matched.connectionId) {
            SettingsStore.setCurrentRuleId(ctx, matched.id)
            logNoop(
                "action" to "already_on_connection",
                "rule" to matched.id,
                "conn" to matched.connectionId
            )
            return Action.SAME_RULE
        }

        resetNoopSuppression()
        DiagLog.info(
            "rules.apply",
            "action" to "switched",
            "rule" to matched.id,
            "conn" to matched.connectionId
        )
        // The start runs on IO and SWITCHED is returned before it finishes. The rule id is stored
        // only when the result is Started. A failed start leaves the old id in place, so the next
        // evaluation still sees a different rule and tries again.
        @OptIn(DelicateCoroutinesApi::class)
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val result = AutoConnector.startById(
                    ctx, matched.connectionId,
                    AutoConnector.SnapshotRoute.Entry(
                        LiftSnapshotChoice.LiftEntry.NETWORK_RULE
                    ),
                    true
                )
                if (result is AutoConnector.Result.Started) {
                    SettingsStore.setCurrentRuleId(ctx, matched.id)
                }
                DiagLog.info(
                    "rules.apply.startById",
                    "rule" to matched.id,
                    "result" to result.toString()
                )
            } catch (e: Exception) {
                android.util.Log.w(TAG, "AutoConnector.startById(${matched.connectionId}) failed", e)
            }
        }
        return Action.SWITCHED
    }

    /**
     * Reading the SSID is gated on fine location permission.
     */
    fun hasSsidPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    @Suppress("DEPRECATION")
    private fun readCurrentSsid(ctx: Context): String? {
        if (!hasSsidPermission(ctx)) return null
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        val raw = try {
            wm.connectionInfo?.ssid
        } catch (e: SecurityException) {
            android.util.Log.w(TAG, "WifiManager.connectionInfo blocked", e)
            return null
        } catch (e: Exception) {
            android.util.Log.w(TAG, "WifiManager.connectionInfo failed", e)
            return null
        }
        return cleanSsid(raw)
    }

    /**
     * Strips one pair of surrounding quotes, so "\"Home\"" becomes "Home". The unknown-SSID
     * placeholder, and a bare pair of quotes that leaves an empty string, both become null.
     */
    private fun cleanSsid(raw: String?): String? {
        if (raw.isNullOrEmpty()) return null
        if (raw == WifiManager.UNKNOWN_SSID) return null
        var s = raw
        if (s.length >= 2 && s.startsWith('"') && s.endsWith('"')) {
            s = s.substring(1, s.length - 1)
        }
        return s.ifEmpty { null }
    }

    private fun readCarrierNames(ctx: Context): List<String> {
        // The linked set drops duplicate names while keeping insertion order; two SIMs with the
        // same carrier yield one entry.
        val out = linkedSetOf<String>()
        try {
            val sm = ctx.applicationContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                as? SubscriptionManager
            val tm = ctx.applicationContext.getSystemService(Context.TELEPHONY_SERVICE)
                as? TelephonyManager
            if (sm != null && tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                for (sub in sm.activeSubscriptionInfoList.orEmpty()) {
                    val name = sub.carrierName?.toString()?.trim()
                    if (!name.isNullOrEmpty()) out += name
                }
            }
            // The network operator name is used only when the subscriptions produce no names.
            if (out.isEmpty()) {
                @Suppress("DEPRECATION")
                val op = tm?.networkOperatorName?.trim()
                if (!op.isNullOrEmpty()) out += op
            }
        } catch (e: SecurityException) {
            // On SecurityException, any names already added stay in the set, and the operator name
            // is tried as well.
            try {
                val tm = ctx.applicationContext.getSystemService(Context.TELEPHONY_SERVICE)
                    as? TelephonyManager
                @Suppress("DEPRECATION")
                val op = tm?.networkOperatorName?.trim()
                if (!op.isNullOrEmpty()) out += op
            } catch (fe: Exception) {
                android.util.Log.w(TAG, "readCarrierNames fallback failed", fe)
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "readCarrierNames failed", e)
        }
        return out.toList()
    }
}
