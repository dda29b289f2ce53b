package com.drarano

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.drarano.db.ConnectionMode
import com.drarano.db.SettingsStore

/**
 * Settings hub. Each row opens a dedicated sub-screen via a separate
 * Intent — see the click handlers in `onCreate`.
 */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView, so the layout inflates
        // with the chosen theme.
        ThemeManager.applyToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }

        // App version; falls back to a dash when the package info is unavailable.
        val versionName = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (_: PackageManager.NameNotFoundException) {
            "—"
        }
        findViewById<TextView>(R.id.tv_version).text = "Shimmer $versionName"

        // Device ID. Tap to copy.
        val ctx = this
        val deviceId = SettingsStore.deviceId(ctx)
        findViewById<TextView>(R.id.tv_device_id).apply {
            text = "ID устройства: $deviceId"
            setOnClickListener {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as
                    ClipboardManager
                // The clip holds the same string shown in the row, without the label prefix.
                cm.setPrimaryClip(ClipData.newPlainText("device_id", deviceId))
                Toast.makeText(ctx, "ID скопирован", Toast.LENGTH_SHORT).show()
            }
        }

        // «Отправить отчёт» — opens the diagnostic report dialog.
        findViewById<View>(R.id.row_send_report).setOnClickListener {
            DiagReportUi.showSendReportDialog(this)
        }

        findViewById<View>(R.id.row_mode).setOnClickListener {
            startActivity(Intent(this, ModeSettingsActivity::class.java))
        }

        findViewById<View>(R.id.row_general).setOnClickListener {
            startActivity(Intent(this, GeneralSettingsActivity::class.java))
        }

        findViewById<View>(R.id.row_autostart).setOnClickListener {
            startActivity(Intent(this, AutostartActivity::class.java))
        }

        findViewById<View>(R.id.row_theme).setOnClickListener {
            startActivity(Intent(this, ThemePickerActivity::class.java))
        }
        // Theme summary line shows the label of the current theme.
        findViewById<TextView>(R.id.tv_theme_summary).text =
            ThemeManager.current(ctx).label

        findViewById<View>(R.id.row_dns).setOnClickListener {
            startActivity(Intent(this, DnsSettingsActivity::class.java))
        }

        findViewById<View>(R.id.row_endpoint_dns).setOnClickListener {
            startActivity(Intent(this, EndpointDnsSettingsActivity::class.java))
        }

        findViewById<View>(R.id.row_logs).setOnClickListener {
            startActivity(Intent(this, LogsActivity::class.java))
        }

        // «Проверить обновления» — forces an update check.
        findViewById<View>(R.id.row_check_updates).setOnClickListener {
            // The activity's lifecycleScope is cancelled when the activity is destroyed.
            UpdateChecker.forceCheck(
                lifecycleScope,
                this,
            )
        }
    }

    override fun onResume() {
        // This runs on every resume, not just once in onCreate, so the subtitle matches the mode
        // picked on the sub-screen.
        super.onResume()
        // Refresh the subtitle on return from the mode sub-screen so the user
        // sees the change take effect immediately.
        findViewById<TextView>(R.id.tv_mode_summary).text = getString(
            when (SettingsStore.connectionMode(this)) {
                ConnectionMode.VPN -> R.string.mode_vpn
                ConnectionMode.VPN_PROXY -> R.string.mode_vpn_proxy
                ConnectionMode.PROXY_ONLY -> R.string.mode_proxy_only
            },
        )
    }
}
