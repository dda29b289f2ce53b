package com.drarano

import android.widget.EditText
import android.widget.Toast
import com.drarano.engine.NetworkRulesEngine

/**
 * Permission callback for the "prefill SSID" button on Network Rules. Granted → read the current
 * SSID via [NetworkRulesEngine.currentNetwork] and drop it into the input;
 * denied → toast that the SSID can't be read without Wi-Fi access.
 */
class SsidPrefillCallback(
    private val activity: NetworkRulesActivity,
    private val ssidInput: EditText,
) : (Boolean) -> Unit {
    /**
     * Only the permission result decides the path here; the permission request itself is made by
     * the caller.
     */
    override fun invoke(granted: Boolean) {
        if (!granted) {
            Toast.makeText(
                activity,
                "Без доступа к Wi-Fi не получится прочитать SSID",
                Toast.LENGTH_LONG,
            ).show()
            return
        }

        val ssid = NetworkRulesEngine.currentNetwork(activity).wifiSsid
        // Both null and empty count as no Wi-Fi, so the input is left untouched.
        if (!ssid.isNullOrEmpty()) {
            ssidInput.setText(ssid)
        } else {
            Toast.makeText(activity, "Сейчас не подключён к Wi-Fi", Toast.LENGTH_SHORT).show()
        }
    }
}
