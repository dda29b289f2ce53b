/*
 * Settings screen that reads every option from SettingsStore when it is created and writes each
 * change straight back, so the store holds the state and not the views. Kill Switch and the
 * per-app split row are usable only when the current connection mode has TUN, and this gate is
 * recomputed on every onResume. The custom geosite and geoip slots go through a document picker
 * into CustomGeositeStore, and their status labels are refreshed after each import or removal. The
 * geo update section saves a valid period, re-enqueues GeoUpdateWorker, and runs
 * GeoBaseUpdater.updateNow in lifecycleScope for an immediate update.
 */
package com.drarano

import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.drarano.db.SettingsStore
import com.drarano.db.profile.CustomGeositeStore
import com.drarano.db.profile.GeoBaseUpdater
import com.drarano.db.profile.GeoKind

import kotlinx.coroutines.launch

/** Общие настройки: маршрутизация, IPv6, TUN, Kill Switch, разделение по приложениям. */
class GeneralSettingsActivity : AppCompatActivity() {

    /**
     * The picker launchers are fields because AndroidX requires registerForActivityResult to be
     * called before the activity reaches STARTED. Each launcher passes its result to handlePicked
     * with its own GeoKind.
     */
    private val pickGeositeDat = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> handlePicked(uri, GeoKind.SITE) }
    private val pickGeoipDat = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> handlePicked(uri, GeoKind.IP) }
    /**
     * These views are assigned in onCreate and setupGeoUpdateSection. The refresh helpers write to
     * them, so they must not run before those assignments.
     */
    private lateinit var tvCustomSiteStatus: TextView
    private lateinit var tvCustomIpStatus: TextView
    private lateinit var tvGeoLastUpdate: TextView

    private fun handlePicked(uri: Uri?, kind: GeoKind) {
        // A null uri means the picker was closed without a choice, so nothing is imported and no
        // message is shown.
        if (uri == null) return
        // A non-null manifest is treated as a successful import, and its category count is shown.
        // A null manifest is treated as an unrecognised file, and the message names the expected
        // file for the slot's kind.
        val manifest = CustomGeositeStore.import(this, uri, kind)
        if (manifest != null) {
            Toast.makeText(
                this,
                "Импортировано: ${manifest.categories.size} категорий",
                Toast.LENGTH_SHORT
            ).show()
            refreshCustomStatuses()
        } else {
            val what = if (kind == GeoKind.IP) "geoip.dat" else "geosite.dat"
            Toast.makeText(this, "Не удалось распознать $what — неподходящий формат?", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // picks it up.
        ThemeManager.applyToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general_settings)
        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }

        findViewById<Switch>(R.id.switch_ru_bypass).apply {
            // isChecked is set before the listener is attached, so loading the stored value does
            // not write it back. The same order is kept for every switch below.
            isChecked = SettingsStore.ruBypass(this@GeneralSettingsActivity)
            setOnCheckedChangeListener { _, on -> SettingsStore.setRuBypass(this@GeneralSettingsActivity, on) }
        }

        findViewById<Switch>(R.id.switch_lan_bypass).apply {
            isChecked = SettingsStore.lanBypass(this@GeneralSettingsActivity)
            setOnCheckedChangeListener { _, on -> SettingsStore.setLanBypass(this@GeneralSettingsActivity, on) }
        }

        findViewById<Switch>(R.id.switch_prefer_ipv6).apply {
            isChecked = SettingsStore.preferIpv6Endpoint(this@GeneralSettingsActivity)
            setOnCheckedChangeListener { _, on -> SettingsStore.setPreferIpv6Endpoint(this@GeneralSettingsActivity, on) }
        }

        findViewById<Switch>(R.id.switch_insecure_tls).apply {
            isChecked = SettingsStore.insecureTls(this@GeneralSettingsActivity)
            setOnCheckedChangeListener { _, on -> SettingsStore.setInsecureTls(this@GeneralSettingsActivity, on) }
        }

        findViewById<Switch>(R.id.switch_failover).apply {
            isChecked = SettingsStore.failoverOnFail(this@GeneralSettingsActivity)
            setOnCheckedChangeListener { _, on -> SettingsStore.setFailoverOnFail(this@GeneralSettingsActivity, on) }
        }

        findViewById<Switch>(R.id.switch_tune_on_failed_connect).apply {
            isChecked = SettingsStore.tuneOnFailedConnect(this@GeneralSettingsActivity)
            setOnCheckedChangeListener { _, on ->
                SettingsStore.setTuneOnFailedConnect(this@GeneralSettingsActivity, on)
            }
        }

        // Kill Switch — только в TUN: без TUN переключатель недоступен (см. applyTunOnlyGates),
        // но сохранённое значение остаётся.
        findViewById<Switch>(R.id.switch_kill_switch).apply {
            isChecked = SettingsStore.killSwitch(this@GeneralSettingsActivity)
            setOnCheckedChangeListener { _, on -> SettingsStore.setKillSwitch(this@GeneralSettingsActivity, on) }
        }

        // Разделение по приложениям — тоже только TUN; без TUN строка тушится аналогично Kill Switch.
        findViewById<View>(R.id.row_split_tunneling).setOnClickListener {
            // The mode is checked again at click time, so a click that reaches the row without TUN
            // opens nothing.
            if (!SettingsStore.connectionMode(this).hasTun) return@setOnClickListener
            startActivity(Intent(this, AppSplitProfilesActivity::class.java))
        }

        findViewById<View>(R.id.row_profiles).setOnClickListener {
            startActivity(Intent(this, ProfilesActivity::class.java))
        }

        // Both status views must be assigned before refreshCustomStatuses, because it writes to
        // them directly.
        tvCustomSiteStatus = findViewById(R.id.tv_custom_geosite_status)
        tvCustomIpStatus = findViewById(R.id.tv_custom_geoip_status)
        refreshCustomStatuses()
        findViewById<View>(R.id.row_custom_geosite).setOnClickListener {
            showSlotMenu(GeoKind.SITE)
        }
        findViewById<View>(R.id.row_custom_geoip).setOnClickListener {
            showSlotMenu(GeoKind.IP)
        }

        setupGeoUpdateSection()
    }

    override fun onResume() {
        super.onResume()
        // The gate is recomputed each time the screen returns to the foreground. A connection mode
        // changed while this screen was paused is therefore reflected without recreating the
        // activity.
        applyTunOnlyGates()
    }

    /**
     * Kill Switch и «Разделение по приложениям» — только для TUN. Без TUN эти настройки
     * тушим; сами значения в БД при этом не трогаем — в TUN снова включатся как были.
     */
    private fun applyTunOnlyGates() {
        val hasTun = SettingsStore.connectionMode(this).hasTun

        // Disabling the switch leaves isChecked and the stored value untouched, so the old setting
        // shows again once TUN is back.
        findViewById<Switch>(R.id.switch_kill_switch).apply { isEnabled = hasTun }

        findViewById<View>(R.id.row_split_tunneling).apply {
            isEnabled = hasTun
            isClickable = hasTun
            // The row is dimmed to DISABLED_ALPHA and made non-clickable, along with isEnabled, so
            // it looks and behaves inactive.
            alpha = if (hasTun) 1f else DISABLED_ALPHA
        }

        // Пояснения видны только без TUN, когда обе настройки недоступны.
        val inactiveVisibility = if (hasTun) View.GONE else View.VISIBLE
        findViewById<View>(R.id.tv_kill_switch_inactive).visibility = inactiveVisibility
        findViewById<View>(R.id.tv_split_tunneling_inactive).visibility = inactiveVisibility
    }

    /** Период автообновления geosite/geoip и кнопка немедленного обновления. */
    private fun setupGeoUpdateSection() {
        val etPeriod = findViewById<EditText>(R.id.et_geo_period)
        tvGeoLastUpdate = findViewById(R.id.tv_geo_last_update)
        val btnNow = findViewById<TextView>(R.id.btn_geo_update_now)

        // The stored period is put into the field before the watcher is added, so loading it does
        // not save it or reschedule work.
        etPeriod.setText(SettingsStore.geoUpdatePeriodHours(this).toString())
        refreshGeoLastUpdate()

        etPeriod.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty or non-numeric text is ignored. So is any value outside the allowed range,
                // and the last valid period stays stored. Every in-range intermediate value is
                // saved and rescheduled: typing 24 first stores 2, if 2 is in range.
                val hours = s?.toString()?.trim()?.toIntOrNull() ?: return
                if (hours !in SettingsStore.GEO_UPDATE_PERIOD_MIN_HOURS..SettingsStore.GEO_UPDATE_PERIOD_MAX_HOURS) return
                SettingsStore.setGeoUpdatePeriodHours(this@GeneralSettingsActivity, hours)
                GeoUpdateWorker.enqueue(applicationContext) // переставить с новым периодом
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        btnNow.setOnClickListener {
            // The button stays disabled until the coroutine finishes, so updates cannot overlap.
            // If the activity is destroyed first, lifecycleScope cancels the coroutine and the
            // reset below never runs.
            btnNow.isEnabled = false
            btnNow.text = "Обновление…"
            lifecycleScope.launch {
                val result = GeoBaseUpdater.updateNow(applicationContext)
                // Used as an expression, this when must cover every Outcome value. A new outcome
                // therefore fails to compile until it gets a message here.
                val msg = when (result.outcome) {
                    GeoBaseUpdater.Outcome.UPDATED ->
                        "Обновлено: " + result.changedFiles.joinToString()
                    GeoBaseUpdater.Outcome.UNCHANGED -> "Базы уже актуальны"
                    GeoBaseUpdater.Outcome.SKIPPED_ENGINE_ACTIVE -> "Отложено: сначала отключите VPN"
                    GeoBaseUpdater.Outcome.FAILED -> "Не удалось обновить"
                }
                Toast.makeText(this@GeneralSettingsActivity, msg, Toast.LENGTH_LONG).show()
                refreshGeoLastUpdate()
                btnNow.isEnabled = true
                btnNow.text = "Обновить сейчас"
            }
        }
    }

    private fun refreshGeoLastUpdate() {
        val at = SettingsStore.geoLastUpdateAt(this)
        // A stored time of zero or less means no update has been recorded and shows a dash.
        // Otherwise the value is read as epoch milliseconds and formatted in the device locale.
        tvGeoLastUpdate.text = if (at <= 0L) {
            "Последнее обновление: —"
        } else {
            val fmt = java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.getDefault())
            "Последнее обновление: ${fmt.format(java.util.Date(at))}"
        }
    }

    private fun showSlotMenu(kind: GeoKind) {
        // An empty slot opens the picker directly. A filled slot offers a dialog whose item
        // indices follow the array order: 0 replaces the file, 1 deletes it.
        if (CustomGeositeStore.current(this, kind) == null) {
            launchPickerFor(kind)
            return
        }
        val title = if (kind == GeoKind.IP) "Свой geoip" else "Свой geosite"
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(arrayOf("Выбрать другой .dat", "Удалить")) { _, which ->
                when (which) {
                    0 -> launchPickerFor(kind)
                    1 -> {
                        CustomGeositeStore.clear(this, kind)
                        refreshCustomStatuses()
                        Toast.makeText(this, "Удалён", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun launchPickerFor(kind: GeoKind) {
        // Any MIME type is accepted. Whether the chosen file fits is decided by
        // CustomGeositeStore.import in handlePicked.
        if (kind == GeoKind.IP) pickGeoipDat.launch(arrayOf("*/*")) else pickGeositeDat.launch(arrayOf("*/*"))
    }

    private fun refreshCustomStatuses() {
        tvCustomSiteStatus.text = formatStatus(CustomGeositeStore.current(this, GeoKind.SITE))
        tvCustomIpStatus.text = formatStatus(CustomGeositeStore.current(this, GeoKind.IP))
    }

    /**
     * The size uses integer division, so it is rounded down. For example, 1500 bytes shows as 1
     * KB, and anything under 1024 bytes shows as 0 KB.
     */
    private fun formatStatus(m: CustomGeositeStore.Manifest?): String =
        if (m == null) "Не выбран" else
            "${m.categories.size} категорий · ${m.sizeBytes / 1024} КБ"

    /**
     * DISABLED_ALPHA is used only by applyTunOnlyGates, to dim the split-tunneling row.
     */
    private companion object {
        /** Прозрачность выключенных (при смене режима) настроек. */
        const val DISABLED_ALPHA = 0.5f
    }
}
