/*
 * Lets the user pick a connection mode and edit the proxy bind address, port and credentials,
 * writing each valid edit straight to SettingsStore as it is typed. An edit that fails a check is
 * not written: the field gets an error, and draftBase records what the store held at that moment.
 * onResume pulls stored values back into the fields with the syncing flag raised, so the listeners
 * skip writing them back. A field with an error keeps its text until the store moves away from the
 * recorded value. The auth switch stays on only when both credential fields pass validation.
 */
package com.drarano

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.drarano.db.AppDatabase
import com.drarano.db.ConnectionMode
import com.drarano.db.ProxyCredentials
import com.drarano.db.SettingsStore
import com.drarano.guide.GuideTopic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Настройки режима подключения: VPN, VPN+Прокси, Только прокси, а также адрес,
 * порт и логин/пароль прокси.
 *
 * Блок прокси (адрес, порт, логин/пароль) показан только для режимов, у которых
 * [ConnectionMode.hasShare].
 */
class ModeSettingsActivity : AppCompatActivity() {

    /**
     * Its checked button follows the mode in SettingsStore, set in bindMode and again in
     * syncFromStorage.
     */
    private lateinit var group: RadioGroup
    /**
     * Assigned before bindMode runs, because bindMode calls showShareBlock, which reads it.
     */
    private lateinit var shareBlock: View

    /**
     * Assigned in onCreate through the bind methods, and first read by syncFromStorage in
     * onResume, which runs after onCreate.
     */
    private lateinit var etAddress: EditText
    private lateinit var etPort: EditText
    private lateinit var etUser: EditText
    private lateinit var etPass: EditText
    private lateinit var switchAuth: Switch

    /** Сохранённое значение поля на момент, когда поле пометили ошибкой. */
    private val draftBase = HashMap<EditText, String>()

    /** Пока true — не пишем то, что выкладываем в поля сами (см. [syncFromStorage]). */
    private var syncing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContentView so that the views inflated afterwards
        // use the chosen theme.
        ThemeManager.applyToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mode_settings)

        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_proxy_guide).setOnClickListener {
            GuideActivity.start(this, GuideTopic.PROXY)
        }
        shareBlock = findViewById(R.id.layout_share_settings)

        bindMode()
        bindAddressAndPort()
        bindCredentials()
    }

    /**
     * Источник правды — хранилище: при возврате на экран поля приводятся к нему,
     * а поле, расходящееся с хранилищем, помечается ошибкой (см. [reject] и [draftBase]).
     */
    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so this first pass mostly finds the fields
        // already matching the store and changes nothing.
        syncFromStorage()
    }

    /** Выложить в поля то, что лежит в SettingsStore прямо сейчас. */
    private fun syncFromStorage() {
        // The finally block lowers the flag even if a store read throws, so later user edits are
        // still saved.
        syncing = true
        try {
            val mode = SettingsStore.connectionMode(this)
            // Only checks the button when it differs. A check here still fires the group listener,
            // which skips the write because syncing is true but still updates the share block.
            if (group.checkedRadioButtonId != radioOf(mode)) group.check(radioOf(mode))
            showShareBlock(mode)

            syncField(etAddress, SettingsStore.proxyBindAddress(this))
            // The port is compared as text, so a stored 8080 matches a field showing "8080".
            syncField(etPort, SettingsStore.proxyPort(this).toString())
            syncField(etUser, SettingsStore.proxyAuthUser(this))
            syncField(etPass, SettingsStore.proxyAuthPass(this))
            switchAuth.isChecked = SettingsStore.proxyAuthEnabled(this)
        } finally {
            syncing = false
        }
    }

    /**
     * Example: the store holds 1080 and the user types "0", so the field is rejected with base
     * "1080". On resume with the store still at 1080, the field keeps "0" and its error. If the
     * store now holds 9000, the field shows "9000" and the error is cleared.
     */
    private fun syncField(field: EditText, stored: String) {
        // Поле с ошибкой не трогаем, пока хранилище не ушло от значения,
        // запомненного при пометке поля.
        if (field.error != null) {
            // A field with an error but no recorded base is left as it is.
            val base = draftBase[field] ?: return
            if (base != stored) {
                draftBase.remove(field)
                field.setText(stored)
                field.error = null
            }
            return
        }
        // setText runs only on a real difference, so matching fields keep their cursor and text.
        if (field.text.toString() != stored) field.setText(stored)
    }

    /** Сохранённое значение для данного поля; для чужого поля — ошибка. */
    private fun storedOf(field: EditText): String = when (field) {
        // Reads the current stored value for one of the four proxy fields. Any other EditText
        // throws IllegalStateException.
        etAddress -> SettingsStore.proxyBindAddress(this)
        etPort -> SettingsStore.proxyPort(this).toString()
        etUser -> SettingsStore.proxyAuthUser(this)
        etPass -> SettingsStore.proxyAuthPass(this)
        else -> error("не поле параметров раздачи")
    }

    // ── помечание поля как расходящегося с хранилищем ───────────────────────────────

    private fun reject(field: EditText, message: String) {
        // The base is recorded only at the start of a run of rejections. If the store holds 1080
        // and the user types "" and then "abc", the base stays 1080.
        if (field.error == null || field !in draftBase) draftBase[field] = storedOf(field)
        field.error = message
    }

    /**
     * Called after a valid value has been written, so the field no longer counts as diverging from
     * the store.
     */
    private fun accept(field: EditText) {
        draftBase.remove(field)
        field.error = null
    }

    // ── режим соответствия ─────────────────────────────────────────────────────────

    private fun bindMode() {
        group = findViewById(R.id.rg_connection_mode)
        // Состояние кнопок всегда берётся из настроек, а не восстанавливается виджетом.
        for (id in listOf(R.id.rb_mode_vpn, R.id.rb_mode_vpn_proxy, R.id.rb_mode_proxy_only)) {
            findViewById<View>(id).isSaveEnabled = false
        }

        val mode = SettingsStore.connectionMode(this)
        // The initial check happens before the listener is attached, so it does not write the mode
        // back or show a prompt.
        group.check(radioOf(mode))
        showShareBlock(mode)

        group.setOnCheckedChangeListener { _, checkedId ->
            val selected = modeOf(checkedId) ?: return@setOnCheckedChangeListener
            // Программная установка из syncFromStorage — не действие пользователя.
            if (!syncing) {
                SettingsStore.setConnectionMode(this, selected)
                promptIfRulesWontStartInBackground()
            }
            // Runs during syncing too, so the share block follows a mode restored from the store.
            showShareBlock(selected)
        }
    }

    /**
     * Если сетевые правила есть, но не смогут запуститься в фоне, — предложить
     * пользователю это исправить.
     */
    private fun promptIfRulesWontStartInBackground() {
        // Returns early without querying the database when background start is not blocked.
        if (!NetworkRuleBackgroundStart.blocked(this)) return
        lifecycleScope.launch {
            val rules = withContext(Dispatchers.IO) {
                // The count runs on the IO dispatcher. lifecycleScope cancels the coroutine if the
                // activity is destroyed before the count returns.
                AppDatabase.get(this@ModeSettingsActivity).networkRuleDao().count()
            }
            // Повторная проверка: пока шёл запрос к базе, ограничение могло быть снято.
            if (rules > 0 && NetworkRuleBackgroundStart.blocked(this@ModeSettingsActivity)) {
                NetworkRuleBackgroundStart.prompt(this@ModeSettingsActivity)
            }
        }
    }

    private fun showShareBlock(mode: ConnectionMode) {
        // GONE also removes the space the block takes up in the layout.
        val visible = mode.hasShare
        shareBlock.visibility = if (visible) View.VISIBLE else View.GONE
    }

    // ── адрес и порт ───────────────────────────────────────────

    private fun bindAddressAndPort() {
        etAddress = findViewById(R.id.et_proxy_bind_address)
        etPort = findViewById(R.id.et_proxy_port)
        // Set before the watchers are attached, so the initial text is not written back or
        // checked.
        etAddress.setText(SettingsStore.proxyBindAddress(this))
        etPort.setText(SettingsStore.proxyPort(this).toString())

        etAddress.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (syncing) return
                // Whitespace-only input trims to empty and is rejected, so the store keeps the
                // previous address.
                val value = s?.toString()?.trim().orEmpty()
                if (value.isNotEmpty()) {
                    // The trimmed value is stored, while the field keeps any spaces the user
                    // typed.
                    SettingsStore.setProxyBindAddress(this@ModeSettingsActivity, value)
                    accept(etAddress)
                } else {
                    reject(etAddress, getString(R.string.mode_error_address_empty))
                }
            }
        })

        etPort.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (syncing) return
                // Example: " 80 " stores 80. "70000", "0", "abc" and "" all fail and are rejected.
                val value = s?.toString()?.trim()?.toIntOrNull()
                if (value != null && value in PORT_MIN..PORT_MAX) {
                    SettingsStore.setProxyPort(this@ModeSettingsActivity, value)
                    accept(etPort)
                } else {
                    reject(etPort, getString(R.string.mode_error_port_range))
                }
            }
        })
    }

    // ── логин/пароль прокси ────────────────────────────────────

    private fun bindCredentials() {
        etUser = findViewById(R.id.et_proxy_auth_user)
        etPass = findViewById(R.id.et_proxy_auth_pass)
        switchAuth = findViewById(R.id.switch_proxy_auth)
        // Состояние переключателя всегда берётся из настроек — восстанавливать его нечего.
        switchAuth.isSaveEnabled = false
        // Filled before the watchers and the switch listener are attached, so loading stored
        // values triggers no writes or checks.
        etUser.setText(SettingsStore.proxyAuthUser(this))
        etPass.setText(SettingsStore.proxyAuthPass(this))
        switchAuth.isChecked = SettingsStore.proxyAuthEnabled(this)

        // Проверка полей сама не включает и не выключает аутентификацию: переключатель
        // меняет только пользователь.
        etUser.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (syncing) return
                // Credentials are not trimmed; the text is checked and stored exactly as typed.
                val text = s?.toString() ?: ""
                // violatedRule returns null when the text passes, otherwise the Rule it breaks,
                // which selects the error message.
                val rule = ProxyCredentials.violatedRule(text, ProxyCredentials.Field.USER)
                if (rule == null) {
                    SettingsStore.setProxyAuthUser(this@ModeSettingsActivity, text)
                    accept(etUser)
                } else {
                    reject(etUser, errorText(rule))
                }
            }
        })
        etPass.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (syncing) return
                val text = s?.toString() ?: ""
                val rule = ProxyCredentials.violatedRule(text, ProxyCredentials.Field.PASS)
                if (rule == null) {
                    SettingsStore.setProxyAuthPass(this@ModeSettingsActivity, text)
                    accept(etPass)
                } else {
                    reject(etPass, errorText(rule))
                }
            }
        })

        switchAuth.setOnCheckedChangeListener { button, isChecked ->
            if (syncing) return@setOnCheckedChangeListener
            if (!isChecked) {
                // Turning auth off needs no validation and is always written.
                SettingsStore.setProxyAuthEnabled(this, false)
                return@setOnCheckedChangeListener
            }
            // The check uses the text in the fields, not the stored values, so a rejected draft
            // also blocks enabling auth.
            when (val verdict = ProxyCredentials.validate(etUser.text.toString(), etPass.text.toString())) {
                is ProxyCredentials.Verdict.Valid ->
                    SettingsStore.setProxyAuthEnabled(this, true)
                is ProxyCredentials.Verdict.Invalid -> {
                    for (violation in verdict.violations) {
                        // Each violation marks the field it names, so both fields can end up with
                        // errors at once.
                        reject(fieldOf(violation.field), errorText(violation.rule))
                    }
                    // Unchecking re-enters this listener with isChecked false, which writes auth
                    // as disabled to the store.
                    button.isChecked = false
                }
            }
        }
    }

    private fun fieldOf(field: ProxyCredentials.Field): EditText = when (field) {
        ProxyCredentials.Field.USER -> etUser
        ProxyCredentials.Field.PASS -> etPass
    }

    /**
     * Turns each credential rule into its message string. The when covers every Rule, so a new
     * rule will not compile until it is given a message here.
     */
    private fun errorText(rule: ProxyCredentials.Rule): String = getString(
        when (rule) {
            ProxyCredentials.Rule.LENGTH -> R.string.mode_error_cred_length
            ProxyCredentials.Rule.CHARSET -> R.string.mode_error_cred_charset
            ProxyCredentials.Rule.COLON_IN_USER -> R.string.mode_error_user_colon
        },
    )

    private companion object {
        // Both bounds are inclusive, so 1 and 65535 are accepted and 0 is not.
        const val PORT_MIN = 1
        const val PORT_MAX = 65535

        fun radioOf(mode: ConnectionMode): Int = when (mode) {
            ConnectionMode.VPN -> R.id.rb_mode_vpn
            ConnectionMode.VPN_PROXY -> R.id.rb_mode_vpn_proxy
            ConnectionMode.PROXY_ONLY -> R.id.rb_mode_proxy_only
        }

        // The inverse of radioOf, found by checking each mode in turn.
        fun modeOf(radioId: Int): ConnectionMode? =
            ConnectionMode.values().firstOrNull { radioOf(it) == radioId }
    }
}
