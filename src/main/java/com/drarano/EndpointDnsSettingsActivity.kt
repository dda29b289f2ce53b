/*
 * Edits endpoint DNS settings on an in-memory draft and saves it only when the user taps save.
 * onCreate builds the draft from the saved Bundle, or else from normalized stored settings. It
 * then wires the master switch, the per-layer provider lists, the custom plain resolver dialog,
 * the timing fields and the resolve check to that draft. Every edit goes through the draft and
 * then onDraftChanged, which recomputes which buttons are enabled. Validation issues come back
 * keyed by field name and are routed to matching error views. The resolve check runs against the
 * unsaved draft, off the main thread.
 */
package com.drarano

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drarano.db.EndpointDnsSettings
import com.drarano.db.EndpointDnsSettings.LayerKind
import com.drarano.db.SettingsStore
import com.drarano.dnsresolve.DefaultRoute
import com.drarano.dnsresolve.DohDnsTransport
import com.drarano.dnsresolve.DotDnsTransport
import com.drarano.dnsresolve.PlainDnsTransport
import com.drarano.dnsresolve.ResolveCheck
import com.drarano.dnsresolve.ResolveCheckTrace
import com.drarano.dnsresolve.ResolverChain
import com.drarano.ui.EndpointDnsDraft
import com.drarano.ui.EndpointDnsProviderAdapter
import com.drarano.ui.ResolveCheckRender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EndpointDnsSettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any bind call, because every bind method and onSaveInstanceState
     * read draft.state.
     */
    @VisibleForTesting
    internal lateinit var draft: EndpointDnsDraft
        private set
    /**
     * Filled by bindLayer, one adapter per layer; the plain entry is used to redraw its list after
     * a custom resolver is added.
     */
    private val adapters = LinkedHashMap<LayerKind, EndpointDnsProviderAdapter>()
    /**
     * Keys are the field strings carried by EndpointDnsSettings.Issue, either exact ("master",
     * "head_start") or a layer key such as "layer.<id>".
     */
    private val errorViews = LinkedHashMap<String, TextView>()

    // Черновик переживает пересоздание активити: мастер-переключатель, слои и таймауты
    // сохраняются в Bundle и восстанавливаются в onCreate.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val st = draft.state
        outState.putBoolean(KEY_DRAFT_MASTER, st.masterEnabled)
        // A Bundle cannot hold the layer list directly, so it is stored as one encoded string that
        // restoredDraftState decodes.
        outState.putString(KEY_DRAFT_LAYERS, EndpointDnsSettings.encodeLayers(st.layers))
        outState.putInt(KEY_DRAFT_NAME_BUDGET, st.nameBudgetMs)
        outState.putInt(KEY_DRAFT_ATTEMPT_TIMEOUT, st.attemptTimeoutMs)
        outState.putInt(KEY_DRAFT_HEAD_START, st.headStartMs)
    }

    /**
     * Returns null on first launch or when the layers string is missing, so the caller falls back
     * to stored settings; other missing keys fall back to defaults, and the master switch defaults
     * to on.
     */
    private fun restoredDraftState(saved: Bundle?): EndpointDnsSettings.State? {
        saved ?: return null
        val layers = saved.getString(KEY_DRAFT_LAYERS) ?: return null
        return EndpointDnsSettings.State(
            masterEnabled = saved.getBoolean(KEY_DRAFT_MASTER, true),
            layers = EndpointDnsSettings.decodeLayers(layers),
            nameBudgetMs = saved.getInt(KEY_DRAFT_NAME_BUDGET, EndpointDnsSettings.NAME_BUDGET_DEFAULT_MS),
            attemptTimeoutMs = saved.getInt(KEY_DRAFT_ATTEMPT_TIMEOUT, EndpointDnsSettings.ATTEMPT_TIMEOUT_DEFAULT_MS),
            headStartMs = saved.getInt(KEY_DRAFT_HEAD_START, EndpointDnsSettings.HEAD_START_DEFAULT_MS)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.applyToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_endpoint_dns_settings)

        // A restored draft wins over storage, so unsaved edits survive rotation; stored values are
        // normalized first.
        draft = EndpointDnsDraft(
            restoredDraftState(savedInstanceState)
                ?: EndpointDnsSettings.normalize(EndpointDnsSettings.readRaw(this)).state
        )

        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }

        // These keys must match the field names produced by validation, or the issue is skipped in
        // showIssues.
        errorViews["master"] = findViewById(R.id.tv_error_master)
        errorViews["layer.${LayerKind.DOH.id}"] = findViewById(R.id.tv_error_doh)
        errorViews["layer.${LayerKind.DOT.id}"] = findViewById(R.id.tv_error_dot)
        errorViews["layer.${LayerKind.PLAIN.id}"] = findViewById(R.id.tv_error_plain)
        errorViews["name_budget"] = findViewById(R.id.tv_error_name_budget)
        errorViews["attempt_timeout"] = findViewById(R.id.tv_error_attempt_timeout)
        errorViews["head_start"] = findViewById(R.id.tv_error_head_start)

        bindMaster()
        bindLayer(LayerKind.DOH, R.id.switch_layer_doh, R.id.rv_providers_doh)
        bindLayer(LayerKind.DOT, R.id.switch_layer_dot, R.id.rv_providers_dot)
        bindLayer(LayerKind.PLAIN, R.id.switch_layer_plain, R.id.rv_providers_plain)
        bindCustomProvider()
        bindTimings()
        bindResolveCheck()

        findViewById<TextView>(R.id.btn_save).setOnClickListener { save() }
        // Sets the initial enabled state of the check and custom buttons, since no listener has
        // fired yet.
        onDraftChanged()
    }

    private fun bindMaster() {
        val sw = findViewById<Switch>(R.id.switch_master)
        // isChecked is set before the listener is attached, so filling the initial value does not
        // write back to the draft.
        sw.isChecked = draft.state.masterEnabled
        sw.setOnCheckedChangeListener { _, on ->
            draft.setMasterEnabled(on)
            onDraftChanged()
        }
    }

    private fun bindLayer(kind: LayerKind, switchId: Int, listId: Int) {
        val sw = findViewById<Switch>(switchId)
        // A layer missing from the draft shows as switched off.
        sw.isChecked = draft.state.layers.firstOrNull { it.kind == kind }?.enabled ?: false
        sw.setOnCheckedChangeListener { _, on ->
            draft.setLayerEnabled(kind, on)
            onDraftChanged()
        }
        val rv = findViewById<RecyclerView>(listId)
        // The adapter edits the same draft object and calls onDraftChanged after each change so
        // the button states stay current.
        val adapter = EndpointDnsProviderAdapter(kind, draft) { onDraftChanged() }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        adapter.attachDragTo(rv)
        adapters[kind] = adapter
    }

    private fun bindCustomProvider() {
        findViewById<TextView>(R.id.btn_add_custom_plain)
            .setOnClickListener { askForCustomLiteral() }
    }

    /**
     * Свой резолвер — только IP-литерал и только в слое plain.
     */
    private fun askForCustomLiteral() {
        val input = EditText(this).apply {
            hint = "IP-адрес, например 192.0.2.53"
            id = R.id.et_custom_resolver_literal
            setSingleLine()
        }
        AlertDialog.Builder(this)
            .setTitle("Свой резолвер")
            .setMessage("Только IP-адрес и только в слое plain: ответ этого слоя не аутентифицирован.")
            .setView(input)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Добавить") { _, _ ->
                val literal = input.text?.toString().orEmpty()
                // Returns an issue or null. On an issue, the dialog still closes and the message
                // shows under the matching error view. On success, the whole plain list is
                // redrawn, because no row position is passed to the adapter.
                val issue = draft.addCustomProvider(LayerKind.PLAIN, literal)
                if (issue != null) {
                    showIssues(listOf(issue))
                } else {
                    clearIssues()
                    adapters[LayerKind.PLAIN]?.notifyDataSetChanged()
                    onDraftChanged()
                }
            }
            .show()
    }

    private fun refreshCustomButton() {
        val btn = findViewById<TextView>(R.id.btn_add_custom_plain)
        // When the draft reports that no custom provider can be added, the button is disabled and
        // dimmed to 0.4 alpha.
        val can = draft.canAddCustomProvider(LayerKind.PLAIN)
        btn.isEnabled = can
        btn.alpha = if (can) 1f else 0.4f
    }

    // --- Таймауты ----------------------------------------------------------------
    // Каждое поле сразу пишет своё значение в черновик; нечисловой ввод даёт -1.

    private fun bindTimings() {
        val nameBudget = findViewById<EditText>(R.id.et_name_budget)
        val attemptTimeout = findViewById<EditText>(R.id.et_attempt_timeout)
        val headStart = findViewById<EditText>(R.id.et_head_start)
        // Text is filled before the watchers are attached, so the initial setText calls do not
        // fire setters or onDraftChanged.
        nameBudget.setText(draft.state.nameBudgetMs.toString())
        attemptTimeout.setText(draft.state.attemptTimeoutMs.toString())
        headStart.setText(draft.state.headStartMs.toString())
        nameBudget.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every keystroke writes straight to the draft, so an empty field or a half-typed
                // value is stored as -1 until it becomes a number again.
                draft.setNameBudgetMs(intOf(s?.toString()))
                onDraftChanged()
            }
        })
        attemptTimeout.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                draft.setAttemptTimeoutMs(intOf(s?.toString()))
                onDraftChanged()
            }
        })
        headStart.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                draft.setHeadStartMs(intOf(s?.toString()))
                onDraftChanged()
            }
        })
    }

    /**
     * Examples: " 250 " gives 250, while "", "abc" and "99999999999", which overflows Int, all
     * give -1.
     */
    private fun intOf(raw: String?): Int = raw?.trim()?.toIntOrNull() ?: -1

    private fun save() {
        // Validates and persists the draft state; an empty issue list is treated as success and
        // clears any shown errors.
        val issues = EndpointDnsSettings.save(this, draft.state)
        if (issues.isEmpty()) {
            clearIssues()
            Toast.makeText(this, "Сохранено", Toast.LENGTH_SHORT).show()
        } else {
            showIssues(issues)
        }
    }

    private fun clearIssues() {
        for (view in errorViews.values) {
            view.text = ""
            view.visibility = View.GONE
        }
    }

    private fun showIssues(issues: List<EndpointDnsSettings.Issue>) {
        // Old messages are cleared first, so errors fixed since the last save disappear.
        clearIssues()
        for (issue in issues) {
            // An exact field match wins; otherwise the layer prefix is tried, and an issue
            // matching neither is dropped.
            val view = errorViews[issue.field] ?: errorViews[layerFieldOf(issue.field)] ?: continue
            // Several issues that land on one view are joined line by line.
            view.text = if (view.text.isNullOrEmpty()) issue.message else "${view.text}\n${issue.message}"
            view.visibility = View.VISIBLE
        }
    }

    // Ошибка конкретного провайдера показывается под его слоем.
    private fun layerFieldOf(field: String): String =
        if (field.contains(".provider.")) field.substringBefore(".provider.") else field

    // --- Диагностика: «проверить разрешение» -------------------------------------
    // Проверка строит свой ResolverChain по черновику и показывает трассу попыток.

    private fun bindResolveCheck() {
        findViewById<TextView>(R.id.btn_check_resolve).setOnClickListener { runResolveCheck() }
    }

    private fun runResolveCheck() {
        val host = findViewById<EditText>(R.id.et_check_host).text?.toString().orEmpty().trim()
        val statusView = findViewById<TextView>(R.id.tv_check_status)
        // The previous trace is removed before the empty-host check, so an empty input never
        // leaves old results on screen.
        findViewById<LinearLayout>(R.id.container_check_trace).removeAllViews()
        if (host.isEmpty()) {
            showStatus(statusView, "Укажите имя хоста")
            return
        }
        showStatus(statusView, "Проверяем…")
        // The draft state and the IPv6 preference are read on the main thread before the coroutine
        // starts, and the check uses these captured values.
        val draftState = draft.state
        val preferIpv6 = SettingsStore.preferIpv6Endpoint(this)
        lifecycleScope.launch {
            // Network resolution runs on the IO dispatcher. A fresh chain with one transport per
            // layer is built for each check, so nothing is shared with the running resolver.
            val trace = withContext(Dispatchers.IO) {
                val chain = ResolverChain(
                    mapOf(
                        LayerKind.DOH to DohDnsTransport(),
                        LayerKind.DOT to DotDnsTransport(),
                        LayerKind.PLAIN to PlainDnsTransport()
                    )
                )
                // Adapts ResolveCheck's call shape to chain.resolve and always uses DefaultRoute.
                val call = ResolveCheck.ChainCall { name, family, plan, budget ->
                    chain.resolve(name, family, plan, DefaultRoute, budget)
                }
                val check = ResolveCheck(call)
                check.run(
                    draftState,
                    host,
                    preferIpv6,
                    RouteProbe.defaultRouteHasIpv6()
                )
            }
            // Runs back on lifecycleScope's main dispatcher; the coroutine is cancelled when the
            // activity is destroyed, so a late result is never drawn.
            showTrace(trace)
        }
    }

    /**
     * Rebuilds the whole trace container on each call. Rows are tagged "check.trace.N" by attempt
     * index, and the winner marker follows the winning attempt.
     */
    internal fun showTrace(trace: ResolveCheckTrace) {
        val statusView = findViewById<TextView>(R.id.tv_check_status)
        val container = findViewById<ViewGroup>(R.id.container_check_trace)
        showStatus(statusView, ResolveCheckRender.verdictLine(trace))
        container.removeAllViews()
        trace.attempts.forEachIndexed { index, attempt ->
            container.addView(traceRow(ResolveCheckRender.attemptLine(attempt), "check.trace.$index", accent = false))
            // When winnerIndex matches no attempt index, no winner row is added.
            if (trace.winnerIndex == index) {
                container.addView(traceRow("★ победитель", "check.trace.$index.winner", accent = true))
            }
        }
        // The truncation notice is always the last row, after all attempts that did run.
        if (trace.truncated) {
            container.addView(
                traceRow(
                    "⚠ трасса усечена: бюджет кончился раньше, до остальных " +
                        "попыток не дошли",
                    "check.trace.truncated",
                    accent = true
                )
            )
        }
    }

    private fun traceRow(text: String, tag: String, accent: Boolean): TextView = TextView(this).apply {
        this.text = text
        this.tag = tag
        textSize = 13f
        setTextColor(
            ThemeManager.color(
                this@EndpointDnsSettingsActivity,
                if (accent) R.attr.shimmerAccent else R.attr.shimmerTextSecondary
            )
        )
        // These padding values are raw pixels, not dp.
        setPadding(0, 4, 0, 4)
    }

    private fun showStatus(view: TextView, text: String) {
        // A polite live region makes accessibility services announce status text changes without
        // interrupting.
        ViewCompat.setAccessibilityLiveRegion(view, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE)
        view.text = text
        view.visibility = View.VISIBLE
    }

    private fun onDraftChanged() {
        refreshCustomButton()
        val checkButton = findViewById<TextView>(R.id.btn_check_resolve)
        // The check is only offered while the master switch is on in the draft, whether or not it
        // is saved.
        checkButton.isEnabled = draft.state.masterEnabled
        checkButton.alpha = if (draft.state.masterEnabled) 1f else 0.4f
    }

    companion object {
        /**
         * Bundle keys read back by restoredDraftState; renaming one makes restore fall back to its
         * default.
         */
        const val KEY_DRAFT_MASTER = "draft.master"
        const val KEY_DRAFT_LAYERS = "draft.layers"
        const val KEY_DRAFT_NAME_BUDGET = "draft.name_budget"
        const val KEY_DRAFT_ATTEMPT_TIMEOUT = "draft.attempt_timeout"
        const val KEY_DRAFT_HEAD_START = "draft.head_start"
    }
}
