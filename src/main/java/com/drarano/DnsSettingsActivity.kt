package com.drarano

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drarano.db.ConnectionMode
import com.drarano.db.SettingsStore
import com.drarano.dto.DnsProtocol
import com.drarano.dto.isValidDnsHost

/**
 * «DNS» — свой DNS-сервер вместо встроенного: протокол, адрес и порт. Каждое изменение сразу
 * пишется в [SettingsStore]; неверный адрес или порт помечается в поле, а в работу идёт
 * встроенный DNS ([SettingsStore.effectiveDnsConfig]).
 */
class DnsSettingsActivity : AppCompatActivity() {

    private lateinit var spProtocol: Spinner
    private lateinit var etHost: EditText
    private lateinit var etPort: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.applyToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dns_settings)

        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }

        val fields = findViewById<View>(R.id.layout_custom_dns_fields)
        val sw = findViewById<Switch>(R.id.switch_custom_dns)
        sw.isChecked = SettingsStore.customDnsEnabled(this)
        fields.visibility = if (sw.isChecked) View.VISIBLE else View.GONE
        sw.setOnCheckedChangeListener { _, on ->
            SettingsStore.setCustomDnsEnabled(this, on)
            fields.visibility = if (on) View.VISIBLE else View.GONE
        }

        val stored = SettingsStore.customDnsRaw(this)
        spProtocol = findViewById(R.id.sp_dns_protocol)
        etHost = findViewById(R.id.et_dns_host)
        etPort = findViewById(R.id.et_dns_port)

        val protocolAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, DnsProtocol.entries.map { it.label })
        protocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spProtocol.adapter = protocolAdapter
        spProtocol.setSelection(stored.protocol.ordinal)
        etHost.setText(stored.host)
        etPort.setText(stored.port?.toString().orEmpty())
        etPort.hint = stored.protocol.defaultPort.toString()

        spProtocol.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner reports its initial selection once after layout; that is not a change.
                if (DnsProtocol.entries[position] == SettingsStore.customDnsRaw(this@DnsSettingsActivity).protocol) return
                etPort.hint = DnsProtocol.entries[position].defaultPort.toString()
                persist()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = persist()
        }
        etHost.addTextChangedListener(watcher)
        etPort.addTextChangedListener(watcher)

        // Свой DNS действует только внутри туннеля: в режиме «только прокси» его нет.
        findViewById<View>(R.id.tv_dns_proxy_only_note).visibility =
            if (SettingsStore.connectionMode(this) == ConnectionMode.PROXY_ONLY) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.tv_system_private_dns_state).text = privateDnsLine(SystemPrivateDns.query(this))
    }

    private fun persist() {
        val host = etHost.text.toString().trim()
        val portText = etPort.text.toString().trim()
        val port = portText.toIntOrNull()?.takeIf { it in 1..65535 }
        etHost.error = if (host.isEmpty() || isValidDnsHost(host)) null else "Некорректный адрес сервера"
        etPort.error = if (portText.isEmpty() || port != null) null else "Порт от 1 до 65535"
        SettingsStore.setCustomDns(this, DnsProtocol.entries[spProtocol.selectedItemPosition], host, port)
    }

    private fun privateDnsLine(status: SystemPrivateDns.Status): String = when (status.mode) {
        SystemPrivateDns.Mode.OFF -> "Выключен"
        SystemPrivateDns.Mode.AUTOMATIC -> "Автоматически"
        SystemPrivateDns.Mode.STRICT -> "Сервер: ${status.hostname}"
        SystemPrivateDns.Mode.UNSUPPORTED -> "Недоступен на этой версии Android"
    }
}
