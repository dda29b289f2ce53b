/*
 * Shows the saved network rules in a list where they can be reordered and deleted, and edits one
 * rule at a time in a dialog built in code. load() reads rules and configs off the main thread and
 * refills the shared rules and connections lists in place; RuleAdapter reads those lists directly.
 * swap() writes the new order and then calls load() again. On OK the editor checks the input and
 * builds a draft rule, which RuleEditorCommit saves; SSID rules first pass through the
 * location-permission chain. That chain keeps its pending callback in two fields that both result
 * launchers read and clear.
 */
package com.drarano

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigListing
import com.drarano.db.profile.NetworkRule
import com.drarano.db.profile.NetworkRuleKind
import com.drarano.engine.NetworkRulesEngine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NetworkRulesActivity : AppCompatActivity() {

    /**
     * The same list instance is given to RuleAdapter, so it is only changed in place
     * (clear/addAll, swap) and never reassigned. Positions passed back by the adapter callbacks
     * index into it.
     */
    private val rules = mutableListOf<NetworkRule>()
    /**
     * Holds only the entries that ConfigListing.connectable returned. The adapter looks up names
     * here, and the editor's connection spinner uses it with spinner position equal to list index.
     */
    private val connections = mutableListOf<ConfigEntry>()
    private lateinit var adapter: RuleAdapter
    private lateinit var tvEmpty: TextView
    private lateinit var tvCurrent: TextView
    private lateinit var tvBgStart: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so whatever it sets on the activity is in
        // place before any view is inflated.
        ThemeManager.applyToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_rules)

        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_add_rule).setOnClickListener { showRuleEditor(null) }
        tvEmpty = findViewById(R.id.tv_empty)
        tvCurrent = findViewById(R.id.tv_current_network)
        tvBgStart = findViewById(R.id.tv_bg_start_hint)
        // The hint's visibility is not set here. onResume sets it through
        // refreshBackgroundStartHint, so it is checked again after the user returns from the
        // whitelist request.
        tvBgStart.text = "В режиме «Только прокси» без разрешения VPN правило " +
            "сработает в фоне, только если приложению разрешено работать без " +
            "ограничений батареи. Нажмите, чтобы разрешить."
        tvBgStart.setOnClickListener {
            BatteryOptimization.requestWhitelist(this)
        }

        val rv = findViewById<RecyclerView>(R.id.rv_rules)
        rv.layoutManager = LinearLayoutManager(this)
        // connectionName falls back to "?" when a rule's connectionId matches no connectable
        // entry, including before load() has filled connections. The move callbacks check bounds,
        // so with 3 rules onMoveUp(0) and onMoveDown(2) do nothing.
        adapter = RuleAdapter(
            items = rules,
            connectionName = { id -> connections.firstOrNull { it.id == id }?.name ?: "?" },
            onClick = { pos -> showRuleEditor(rules[pos]) },
            onMoveUp = { pos -> if (pos > 0) swap(pos, pos - 1) },
            onMoveDown = { pos -> if (pos < rules.size - 1) swap(pos, pos + 1) },
            onDelete = { pos -> deleteRule(rules[pos]) }
        )
        rv.adapter = adapter
        load()
    }

    /**
     * Both hints are checked again on each resume, because the network and the battery whitelist
     * can change while the screen is hidden.
     */
    override fun onResume() {
        super.onResume()
        refreshCurrentNetworkHint()
        refreshBackgroundStartHint()
    }

    private fun refreshBackgroundStartHint() {
        tvBgStart.visibility =
            if (NetworkRuleBackgroundStart.blocked(this)) View.VISIBLE else View.GONE
    }

    /**
     * Loads on Dispatchers.IO. The lists are changed only after returning to the main thread,
     * which is where the adapter reads them. The whole list is refreshed, so any in-flight move
     * animation is replaced by the stored state.
     */
    internal fun load() {
        lifecycleScope.launch {
            val (loadedRules, configs) = withContext(Dispatchers.IO) {
                loadRulesAndConfig(this@NetworkRulesActivity)
            }
            rules.clear(); rules.addAll(loadedRules)
            connections.clear()
            // Only the entry of each connectable item is kept, so rules pointing at other configs
            // show "?" in the list.
            connections.addAll(ConfigListing.connectable(this@NetworkRulesActivity, configs).map { it.entry })
            adapter.notifyDataSetChanged()
            tvEmpty.visibility = if (rules.isEmpty()) View.VISIBLE else View.GONE
            refreshCurrentNetworkHint()
        }
    }

    /**
     * Joins one part per active transport with " + ". For example, Wi-Fi with SSID Home plus
     * cellular with carriers A and B gives "Сейчас: Wi-Fi: Home + Сотовая: A, B". A null SSID
     * leaves just "Wi-Fi", and no transports gives "нет сети".
     */
    private fun refreshCurrentNetworkHint() {
        lifecycleScope.launch {
            val net = withContext(Dispatchers.IO) {
                fetchCurrentNetwork(this@NetworkRulesActivity)
            }
            val parts = mutableListOf<String>()
            if (net.isWifi) parts += "Wi-Fi" + (net.wifiSsid?.let { ": $it" } ?: "")
            if (net.isCellular) {
                val ops = net.cellularCarriers
                parts += "Сотовая" + if (ops.isNotEmpty()) ": ${ops.joinToString()}" else ""
            }
            tvCurrent.text = if (parts.isEmpty()) "Сейчас: нет сети"
                else "Сейчас: " + parts.joinToString(" + ")
        }
    }

    /**
     * Swaps in memory and animates the move right away. It then writes a copy of the list made
     * with toList, so later changes to rules cannot alter what is written. Afterwards load() makes
     * the list match what is stored.
     */
    private fun swap(a: Int, b: Int) {
        val tmp = rules[a]; rules[a] = rules[b]; rules[b] = tmp
        adapter.notifyItemMoved(a, b)
        val snapshot = rules.toList()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                persistRuleOrder(this@NetworkRulesActivity, snapshot)
            }
            load()
        }
    }

    /**
     * Deletion runs only from the positive button, through deleteRuleWork in the activity's
     * lifecycleScope; cancelling changes nothing.
     */
    private fun deleteRule(rule: NetworkRule) {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Удалить правило?")
            .setPositiveButton("Удалить") { _, _ ->
                lifecycleScope.launch { deleteRuleWork(this@NetworkRulesActivity, rule) }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun showRuleEditor(existing: NetworkRule?) {
        // The connection spinner needs at least one item. The fallback to position 0 and the
        // connections[...] lookup on OK both depend on this check.
        if (connections.isEmpty()) {
            Toast.makeText(
                this, "Сначала добавьте хотя бы одно подключение в главном экране",
                Toast.LENGTH_LONG
            ).show(); return
        }
        val metrics = resources.displayMetrics
        // Converts dp to pixels, truncating. At density 2.75, dp(16) = 44 and dp(4) = 11.
        fun dp(v: Int) = (v * metrics.density).toInt()

        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(16), dp(16), dp(16), 0)
        }

        // Colors are resolved from theme attributes each time a view is created, with references
        // resolved, so the dialog follows whichever theme is active.
        fun label(text: String) = TextView(this).apply {
            this.text = text
            textSize = 12f
            val outValue = android.util.TypedValue()
            context.theme.resolveAttribute(R.attr.shimmerTextSecondary, outValue, true)
            setTextColor(outValue.data)
        }
        fun themedEditText() = EditText(this).apply {
            isSingleLine = true
            val outValue = android.util.TypedValue()
            context.theme.resolveAttribute(R.attr.shimmerTextPrimary, outValue, true)
            setTextColor(outValue.data)
            context.theme.resolveAttribute(R.attr.shimmerTextHint, outValue, true)
            setHintTextColor(outValue.data)
        }

        container.addView(label("Тип сети"))
        // kindLabels and kindValues are parallel arrays: typeSpinner position i means
        // kindValues[i], so both must be reordered together.
        val kindLabels = arrayOf(
            "Любой Wi-Fi",
            "Конкретная Wi-Fi сеть (SSID)",
            "Любая сотовая",
            "Конкретный оператор связи"
        )
        val kindValues = arrayOf(
            NetworkRuleKind.ANY_WIFI,
            NetworkRuleKind.WIFI_SSID,
            NetworkRuleKind.ANY_CELLULAR,
            NetworkRuleKind.CELLULAR_CARRIER
        )
        val typeSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@NetworkRulesActivity,
                android.R.layout.simple_spinner_dropdown_item, kindLabels
            )
            // A new rule starts on ANY_WIFI, which is position 0.
            setSelection(kindValues.indexOf(existing?.kind ?: NetworkRuleKind.ANY_WIFI))
        }
        container.addView(typeSpinner)

        val ssidLabel = label("SSID Wi-Fi сети").apply { setPadding(0, dp(12), 0, dp(4)) }
        val ssidEdit = themedEditText().apply {
            hint = "имя сети"
            // Prefilled only when editing an existing WIFI_SSID rule; a null matchValue becomes an
            // empty field.
            if (existing?.kind == NetworkRuleKind.WIFI_SSID) setText(existing.matchValue.orEmpty())
        }
        val ssidPermHint = TextView(this).apply {
            val outValue = android.util.TypedValue()
            context.theme.resolveAttribute(R.attr.shimmerTextTertiary, outValue, true)
            setTextColor(outValue.data)
            textSize = 12f
            setPadding(0, dp(4), 0, dp(4))
        }
        val currentSsidButton = TextView(this).apply {
            text = "Подставить текущую сеть"
            val outValue = android.util.TypedValue()
            context.theme.resolveAttribute(R.attr.shimmerAccent, outValue, true)
            setTextColor(outValue.data)
            textSize = 13f
            setPadding(0, dp(4), 0, dp(8))
            isClickable = true
            isFocusable = true
            setOnClickListener {
                // Asks only for base access (no background). SsidPrefillCallback is given ssidEdit
                // and receives the grant result.
                ensureSsidPermissionThen(then = SsidPrefillCallback(this@NetworkRulesActivity, ssidEdit))
            }
        }
        container.addView(ssidLabel)
        container.addView(ssidEdit)
        container.addView(ssidPermHint)
        container.addView(currentSsidButton)

        val carrierLabel = label("Оператор связи").apply { setPadding(0, dp(12), 0, dp(4)) }
        // Carriers are read once, when the dialog opens. The choices do not change while the
        // dialog is showing.
        val detectedCarriers = NetworkRulesEngine.currentNetwork(this).cellularCarriers
        // The manual-entry item is always last, so its index equals detectedCarriers.size, that is
        // carrierChoices.size - 1.
        val carrierChoices = detectedCarriers.toMutableList().apply { add("Другой (ввести вручную)") }
        val carrierSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@NetworkRulesActivity,
                android.R.layout.simple_spinner_dropdown_item, carrierChoices
            )
            val current = if (existing?.kind == NetworkRuleKind.CELLULAR_CARRIER)
                existing.matchValue else null
            val idx = detectedCarriers.indexOfFirst {
                it.equals(current, ignoreCase = true)
            }
            // The existing carrier is matched case-insensitively. With detected [A, B], an
            // existing "b" selects 1, while "C", a new rule or another kind gives -1 and selects
            // 2, the manual item.
            setSelection(if (idx >= 0) idx else carrierChoices.size - 1)
        }
        val carrierEdit = themedEditText().apply {
            hint = "название оператора"
            val current = if (existing?.kind == NetworkRuleKind.CELLULAR_CARRIER)
                existing.matchValue else null
            // Filled in only when the stored carrier is not among the detected ones, to match the
            // spinner falling back to the manual item.
            if (current != null && detectedCarriers.none { it.equals(current, ignoreCase = true) }) {
                setText(current)
            }
        }
        val noDetectedHint = TextView(this).apply {
            text = "Сейчас активных SIM не обнаружено — введите имя оператора вручную."
            val outValue = android.util.TypedValue()
            context.theme.resolveAttribute(R.attr.shimmerTextTertiary, outValue, true)
            setTextColor(outValue.data)
            textSize = 12f
            setPadding(0, dp(4), 0, dp(4))
        }
        container.addView(carrierLabel)
        // With no detected carriers the spinner is never added to the layout; the hint and the
        // text field are the only carrier inputs.
        if (detectedCarriers.isNotEmpty()) container.addView(carrierSpinner)
        else container.addView(noDetectedHint)
        container.addView(carrierEdit)

        // Recomputes the visibility of every kind-specific widget from the current selections. The
        // SSID group shows only for WIFI_SSID and the carrier group only for CELLULAR_CARRIER. The
        // carrier text field shows when the manual item is chosen or nothing was detected. The
        // permission hint is read again on each call, so it reflects grants made while the dialog
        // is open.
        fun syncVisibility() {
            val kind = kindValues[typeSpinner.selectedItemPosition]
            val showSsid = kind == NetworkRuleKind.WIFI_SSID
            val showCarrier = kind == NetworkRuleKind.CELLULAR_CARRIER
            ssidLabel.visibility = if (showSsid) View.VISIBLE else View.GONE
            ssidEdit.visibility = if (showSsid) View.VISIBLE else View.GONE
            ssidPermHint.visibility = if (showSsid) View.VISIBLE else View.GONE
            currentSsidButton.visibility = if (showSsid) View.VISIBLE else View.GONE
            if (showSsid) {
                ssidPermHint.text = if (NetworkRulesEngine.hasSsidPermission(this))
                    "Доступ к Wi-Fi разрешён — можно подставить имя текущей сети."
                else
                    "Доступ к Wi-Fi не выдан. Имя сети нужно ввести вручную " +
                        "(или дайте разрешение через кнопку ниже)."
            }

            carrierLabel.visibility = if (showCarrier) View.VISIBLE else View.GONE
            if (detectedCarriers.isNotEmpty()) {
                carrierSpinner.visibility = if (showCarrier) View.VISIBLE else View.GONE
                noDetectedHint.visibility = View.GONE
            } else {
                carrierSpinner.visibility = View.GONE
                noDetectedHint.visibility = if (showCarrier) View.VISIBLE else View.GONE
            }
            carrierEdit.visibility = if (showCarrier &&
                (detectedCarriers.isEmpty() || carrierSpinner.selectedItemPosition == carrierChoices.size - 1)
            ) View.VISIBLE else View.GONE
        }
        typeSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) = syncVisibility()
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) = Unit
        }
        carrierSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) = syncVisibility()
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) = Unit
        }

        container.addView(label("Подключение").apply { setPadding(0, dp(16), 0, dp(4)) })
        val connectionSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@NetworkRulesActivity,
                android.R.layout.simple_spinner_dropdown_item, connections.map { it.name }
            )
            val idx = connections.indexOfFirst { it.id == existing?.connectionId }
            setSelection(if (idx >= 0) idx else 0)
        }
        container.addView(connectionSpinner)

        val disconnectCheck = CheckBox(this).apply {
            text = "Отключать VPN при потере этой сети"
            isChecked = existing?.disconnectOnLoss ?: false
            val outValue = android.util.TypedValue()
            context.theme.resolveAttribute(R.attr.shimmerTextPrimary, outValue, true)
            setTextColor(outValue.data)
            setPadding(0, dp(16), 0, dp(8))
        }
        container.addView(disconnectCheck)

        // Called once directly, so the first layout matches the preselected kind and carrier.
        syncVisibility()

        // The positive button gets no listener here. Its real listener is set in
        // setOnShowListener, which keeps the dialog open when input is rejected; it closes only
        // through an explicit dismiss().
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(if (existing == null) "Новое правило" else "Правило")
            .setView(ScrollView(this).apply { addView(container) })
            .setPositiveButton("OK", null)
            .setNegativeButton("Отмена", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val kind = kindValues[typeSpinner.selectedItemPosition]
                // WIFI_SSID uses the trimmed SSID, CELLULAR_CARRIER the chosen carrier, and the
                // two "any" kinds store null. Empty input shows a toast and returns with the
                // dialog still open.
                val matchValue = when (kind) {
                    NetworkRuleKind.WIFI_SSID -> ssidEdit.text.toString().trim().also {
                        if (it.isEmpty()) {
                            Toast.makeText(this, "Укажите SSID", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                    }
                    NetworkRuleKind.CELLULAR_CARRIER -> {
                        // A spinner position below detectedCarriers.size is a real carrier. The
                        // manual item, or having no detected carriers, takes the trimmed text.
                        // With detected [A, B], position 2 reads carrierEdit.
                        val pickedCarrier = if (detectedCarriers.isNotEmpty() &&
                            carrierSpinner.selectedItemPosition < detectedCarriers.size
                        ) detectedCarriers[carrierSpinner.selectedItemPosition]
                        else carrierEdit.text.toString().trim()
                        if (pickedCarrier.isEmpty()) {
                            Toast.makeText(this, "Укажите оператора", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                        pickedCarrier
                    }
                    else -> null
                }
                // Spinner position equals list index, and connections had at least one entry when
                // the dialog opened.
                val chosenConnectionId = connections[connectionSpinner.selectedItemPosition].id
                // A new rule goes after the last one (orderIndex = rules.size). Editing uses copy,
                // so fields not listed here, such as orderIndex, keep their values.
                val draft = if (existing == null) NetworkRule(
                    orderIndex = rules.size,
                    kind = kind,
                    matchValue = matchValue,
                    connectionId = chosenConnectionId,
                    disconnectOnLoss = disconnectCheck.isChecked
                ) else existing.copy(
                    kind = kind,
                    matchValue = matchValue,
                    connectionId = chosenConnectionId,
                    disconnectOnLoss = disconnectCheck.isChecked
                )
                // The RuleEditorCommit instance is used as the () -> Unit that performs the save,
                // given the original rule and the draft.
                val doSave: () -> Unit = RuleEditorCommit(this, existing, draft)
                // An SSID rule is saved only once base access is granted, and the user is asked
                // for background access first. If only background access is refused, the callback
                // still gets true and the rule is saved. If base access is refused, nothing is
                // saved and the dialog closes with a notice.
                if (kind == NetworkRuleKind.WIFI_SSID) {
                    ensureSsidPermissionThen(wantBackground = true, then = RuleEditorSaveResult(doSave, this, dialog))
                } else {
                    // Kinds other than WIFI_SSID need no permission, so the rule is saved and the
                    // dialog closes at once.
                    doSave()
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }

    /**
     * Состояние запроса разрешений для правил, которым нужно имя Wi-Fi
     * (см. [ensureSsidPermissionThen]).
     *
     * Запрашивается по очереди:
     *  1. `ACCESS_FINE_LOCATION` (+ `NEARBY_WIFI_DEVICES` на API 33+) — базовое разрешение.
     *  2. `ACCESS_BACKGROUND_LOCATION` (API 29+), если нужно фоновое — только после того,
     *     как базовое выдано.
     *  3. Если фоновое отказано — предлагается открыть системные настройки приложения.
     *
     * Колбэк получает true, если базовое разрешение выдано.
     */
    private var pendingPermissionCallback: ((Boolean) -> Unit)? = null
    /**
     * Tells the base-permission result whether to go on to background access. It is cleared
     * together with the callback, so only one chain is pending at a time, and a second call
     * overwrites the first.
     */
    private var pendingPermissionWantsBg = false

    /**
     * Registered in a property initializer, so registration happens before the activity is
     * started, which AndroidX requires. Only the fine-location entry decides baseGranted. If that
     * is granted and background access is wanted but missing, the chain continues and the pending
     * state is kept; otherwise the callback gets the result and the state is cleared.
     */
    private val ssidPermLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val baseGranted = grants["android.permission.ACCESS_FINE_LOCATION"] == true
        if (baseGranted && pendingPermissionWantsBg && android.os.Build.VERSION.SDK_INT >= 29 &&
            androidx.core.content.ContextCompat.checkSelfPermission(
                this, "android.permission.ACCESS_BACKGROUND_LOCATION"
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            bgPermLauncher.launch("android.permission.ACCESS_BACKGROUND_LOCATION")
        } else {
            pendingPermissionCallback?.invoke(baseGranted)
            pendingPermissionCallback = null
            pendingPermissionWantsBg = false
        }
    }

    private val bgPermLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted ->
        // Какой бы ни был ответ на фоновое — базовое уже выдано (иначе запрос и не
        // запускался бы), значит правило как минимум сработает пока приложение открыто.
        pendingPermissionCallback?.invoke(true)
        // Cleared before any dialog is shown, so a later request starts from a clean state.
        pendingPermissionCallback = null
        pendingPermissionWantsBg = false
        // On refusal it offers the app's system settings page; "Пропустить" closes the dialog
        // without doing anything more.
        if (!granted) {
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Правило сработает не всегда")
                .setMessage(
                    "Без разрешения «Доступ к местоположению — всегда» Android прячет " +
                        "имя Wi-Fi сети когда экран выключен или приложение свёрнуто.\n\n" +
                        "В этом состоянии правило по конкретному SSID не сработает.\n\n" +
                        "Открыть системные настройки и выдать разрешение?"
                )
                .setPositiveButton("Открыть настройки") { _, _ ->
                    try {
                        // The package: URI makes the details screen open for this app. If starting
                        // it throws, the catch shows a short toast instead.
                        startActivity(
                            android.content.Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                android.net.Uri.fromParts("package", packageName, null)
                            )
                        )
                    } catch (_: Exception) {
                        Toast.makeText(
                            this, "Не удалось открыть настройки", Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                .setNegativeButton("Пропустить", null)
                .show()
        }
    }

    /**
     * bg is true when background access is not wanted, the API level is below 29, or it is already
     * granted; for example, wantBackground = false makes only base matter. With both met,
     * then(true) runs at once and no request is made. Otherwise the callback is stored, and either
     * the base request (which may chain to background) or just the background request is launched.
     */
    private fun ensureSsidPermissionThen(
        wantBackground: Boolean = false,
        then: (Boolean) -> Unit
    ) {
        val base = NetworkRulesEngine.hasSsidPermission(this)
        val bg = !(wantBackground && android.os.Build.VERSION.SDK_INT >= 29 &&
            androidx.core.content.ContextCompat.checkSelfPermission(
                this, "android.permission.ACCESS_BACKGROUND_LOCATION"
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED)

        if (base && bg) {
            then(true); return
        }
        pendingPermissionCallback = then
        pendingPermissionWantsBg = wantBackground
        if (!base) {
            val perms = buildList {
                add("android.permission.ACCESS_FINE_LOCATION")
                // NEARBY_WIFI_DEVICES is added only on API 33 and above.
                if (android.os.Build.VERSION.SDK_INT >= 33) add("android.permission.NEARBY_WIFI_DEVICES")
            }
            ssidPermLauncher.launch(perms.toTypedArray())
        } else {
            // базовое уже есть — запрашиваем только фоновое
            bgPermLauncher.launch("android.permission.ACCESS_BACKGROUND_LOCATION")
        }
    }
}
