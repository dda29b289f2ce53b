/*
 * Autostart settings screen. The boot switch reads SettingsStore and writes back on every toggle.
 * The OEM row appears only when the helper reports a grant is needed and supplies an intent. Other
 * rows open the system VPN settings and the network rules screen. The saved-rule count is loaded
 * in onCreate and again in onResume, so it updates after returning from the rules screen.
 */
package com.drarano

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.drarano.db.AppDatabase
import com.drarano.db.SettingsStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * «Автозапуск» — настройки автозапуска: тумблер запуска после
 * перезагрузки, OEM-разрешение, системный Always-on VPN и правила по сети.
 */
class AutostartActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so whatever it applies is in place before
        // any view is inflated.
        ThemeManager.applyToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_autostart)
        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }

        val sBoot = findViewById<Switch>(R.id.switch_autostart_boot)
        // The saved value is set before the listener is attached, so loading it does not write it
        // back.
        sBoot.isChecked = SettingsStore.autostartOnBoot(this)
        sBoot.setOnCheckedChangeListener { _, on ->
            SettingsStore.setAutostartOnBoot(this, on)
        }

        // OEM-autostart grant row. Показывается только если прошивке нужен
        // отдельный грант автозапуска и для него есть intent; тогда row
        // становится clickable и открывает настройки производителя.
        val rowOem = findViewById<View>(R.id.row_oem_autostart)
        val oemIntent = if (OemAutostartHelper.needsOemAutostartGrant()) {
            OemAutostartHelper.openAutostartIntent(this)
        } else null
        // When there is no intent, visibility is not changed here and stays as the layout defines
        // it.
        if (oemIntent != null) {
            rowOem.visibility = View.VISIBLE
            rowOem.setOnClickListener {
                // startActivity throws if nothing can handle the intent; the catch shows a toast
                // instead of crashing.
                try {
                    startActivity(oemIntent)
                } catch (e: Exception) {
                    Toast.makeText(
                        this,
                        "Не удалось открыть настройки производителя",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        // Always On VPN — opens the system VPN settings page
        // (Settings.ACTION_VPN_SETTINGS).
        findViewById<View>(R.id.row_always_on_vpn).setOnClickListener {
            try {
                // FLAG_ACTIVITY_NEW_TASK starts the settings page in its own task.
                startActivity(Intent(android.provider.Settings.ACTION_VPN_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                Toast.makeText(this, "Системные настройки VPN недоступны", Toast.LENGTH_LONG).show()
            }
        }

        // Network rules — NetworkRulesActivity.
        findViewById<View>(R.id.row_network_rules).setOnClickListener {
            startActivity(Intent(this, NetworkRulesActivity::class.java))
        }
        // On first launch, onResume also runs after this, so the count is queried twice.
        refreshNetworkRulesStatus()
    }

    override fun onResume() {
        super.onResume()
        refreshNetworkRulesStatus()
    }

    /** Show count of saved network rules in the row's status TextView. */
    private fun refreshNetworkRulesStatus() {
        // Returns quietly if the layout has no status view.
        val tv = findViewById<TextView>(R.id.tv_network_rules_status) ?: return
        // The job runs in the activity's lifecycle scope, so it is cancelled on destroy. The query
        // runs on the IO dispatcher, and the text is set back on the main thread.
        lifecycleScope.launch {
            val count = try {
                withContext(Dispatchers.IO) {
                    AppDatabase.get(this@AutostartActivity)
                        .networkRuleDao().count()
                }
            } catch (e: Exception) {
                Log.w("AutostartSettings", "networkRule count failed", e)
                // On failure the count falls back to 0, which shows the same text as having no
                // rules.
                0
            }
            // Two saved rules read "Правил: 2".
            tv.text = if (count == 0) "Не настроено" else "Правил: $count"
        }
    }

}
