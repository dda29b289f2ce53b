package com.drarano

import com.drarano.engine.NetworkRulesEngine

/** Reads the device's current network for the editor hint. */
internal fun fetchCurrentNetwork(activity: NetworkRulesActivity): NetworkRulesEngine.CurrentNetwork = NetworkRulesEngine.currentNetwork(activity)
