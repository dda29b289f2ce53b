/*
 * Loads one config row by the id passed in the launch intent and binds an editor for its name,
 * tunneling profile, per-app profile and masking settings, plus deletion. The row is read on the
 * IO dispatcher and bound on the main thread; until then `entry` is null and every action method
 * returns early. The name is saved on back and on stop, and `originalName` keeps a second save
 * from writing again. A masking save is a guarded write against the rawContent seen at open,
 * locked by an atomic flag. Afterwards the baseline is refreshed, and the running tunnel may be
 * reconnected.
 */
package com.drarano

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.ConfigVersionRef
import com.drarano.db.ManualOrderLog
import com.drarano.db.SettingsStore
import com.drarano.db.profile.ProfileRepository
import com.drarano.db.profile.ProfileScope
import com.drarano.masking.MaskingApplicability
import com.drarano.parsing.AwgToMihomoConverter
import com.drarano.parsing.CoverDomainNormalizer
import com.drarano.widget.ShimmerWidgetProvider
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Editor for a single config entry: name, tunneling and per-app profiles,
 * masking settings and deletion.
 */
class EditConfigActivity : AppCompatActivity() {

    /**
     * Pure helpers with no activity state, so they can be called without an activity instance.
     */
    companion object {
        /**
         * Read with a default of -1; onCreate closes the editor when the id is missing or not
         * positive.
         */
        const val EXTRA_ENTRY_ID = "entry_id"

        /**
         * bindMaskingSection shows controls only for CONTROLS; each of the other two values maps
         * to a reason string in maskingUnavailableReason.
         */
        enum class MaskingSectionState {
            /** Controls are shown and bound from rawContent. */
            CONTROLS,
            /** Masking is unavailable: not an AmneziaWG entry. */
            UNAVAILABLE_NOT_AWG,
            /** Masking is unavailable for generation v3 configs. */
            UNAVAILABLE_GENERATION_V3
        }

        /** Section state as decided by [MaskingApplicability]. */
        internal fun maskingSectionState(rawContent: String): MaskingSectionState =
            MaskingApplicability.sectionState(rawContent)

        /**
         * Reason string resource for an unavailable masking section.
         * Throws for [MaskingSectionState.CONTROLS].
         */
        internal fun maskingUnavailableReason(state: MaskingSectionState): Int = when (state) {
            MaskingSectionState.UNAVAILABLE_GENERATION_V3 -> R.string.masking_unavailable_v3
            // error() throws IllegalStateException. bindMaskingSection only asks for a reason when
            // the state is not CONTROLS, so that caller never reaches this branch.
            MaskingSectionState.CONTROLS -> error(
                "CONTROLS is not an unavailability state and has no reason text"
            )
            MaskingSectionState.UNAVAILABLE_NOT_AWG -> R.string.masking_unavailable_not_awg
        }

        /**
         * Classifies a persisted cover domain. A non-blank value outside
         * [MaskingControlsValidator.CURATED_DOMAINS] is custom and kept as-is;
         * a blank value shows ozon.ru as the preset.
         */
        internal fun classifyCoverDomain(persisted: String): CoverDomainBinding {
            // Matching uses contains on the curated list. For example, "" gives isCustom=false and
            // shows the fallback preset. A curated entry gives false and shows itself. Any other
            // non-blank text gives true.
            val isCustom = persisted.isNotBlank() &&
                !MaskingControlsValidator.CURATED_DOMAINS.contains(persisted)
            // ifBlank returns a non-blank value unchanged, so for a custom domain this holds the
            // persisted text; setupMaskingControls ignores it in that case.
            val shown = persisted.ifBlank { "ozon.ru" }
            return CoverDomainBinding(isCustom = isCustom, shownPresetDomain = shown)
        }

        /**
         * Whether the non-H3 warning applies to the given cover domain input.
         * Input that does not normalize shows no warning.
         */
        internal fun shouldShowNonH3Warning(raw: String, isCustom: Boolean): Boolean =
            when (val res = CoverDomainNormalizer.normalize(raw, isCustom)) {
                is CoverDomainNormalizer.Result.Normalized ->
                    MaskingControlsValidator.showNonH3Warning(res.domain)
                is CoverDomainNormalizer.Result.Invalid -> false
            }
    }

    /**
     * shownPresetDomain is only displayed when isCustom is false; a custom binding shows the
     * custom label and puts the raw value in the text field.
     */
    data class CoverDomainBinding(
        val isCustom: Boolean,
        val shownPresetDomain: String
    )

    /**
     * Lazy, synchronized by default. The first access is inside the IO block of onCreate's load,
     * so the database handle is created off the main thread.
     */
    val db by lazy { AppDatabase.get(this) }

    /**
     * These four views are assigned in onCreate before any listener or coroutine can read them.
     */
    private lateinit var etName: EditText
    private lateinit var tvProfileValue: TextView
    private lateinit var tvAppProfileValue: TextView
    private lateinit var btnDelete: Button
    /**
     * Null until the load coroutine binds it. After a successful masking save it is replaced with
     * the freshly read row.
     */
    var entry: ConfigEntry? = null
    /** Name at load time (updated on each save); an unchanged name is not written. */
    private var originalName: String = ""
    /** Content version computed from rawContent at bind and after a masking save. */
    var formConfigVersionRef: String? = null
    /** rawContent seen at editor open, the expected value for the masking save. */
    private var formBaselineRawContent: String? = null
    /** True when the app-profile row is shown and subject to the tun gate. */
    private var appProfileGateBound: Boolean = false

    /** Selected masking browser code. */
    private var maskingBrowser: String = "chrome"
    /** Whether the domain field is in custom-text mode (else curated preset). */
    private var maskingDomainCustom: Boolean = false

    /** Prevents concurrent [saveMaskingSettings] runs. */
    private val maskingOpInProgress = AtomicBoolean(false)

    /**
     * Read-only view of the masking lock, true from a save's start until its finally block
     * releases it.
     */
    internal fun isMaskingOperationInProgress(): Boolean = maskingOpInProgress.get()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        ThemeManager.applyToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_config)
        etName = findViewById(R.id.et_name)
        tvProfileValue = findViewById(R.id.tv_profile_value)
        tvAppProfileValue = findViewById(R.id.tv_app_profile_value)
        btnDelete = findViewById(R.id.btn_delete)

        // The back control and the system back both save the name first, then finish.
        findViewById<TextView>(R.id.btn_back).setOnClickListener {
            saveNameAndFinish()
        }

        // A missing extra yields -1, which the check below treats like any non-positive id.
        val entryId = intent.getLongExtra(EXTRA_ENTRY_ID, -1L)
        if (entryId <= 0L) {
            finish(); return
        }
        // lifecycleScope runs on the main dispatcher; only the DAO read hops to IO. A row deleted
        // before load closes the editor instead of binding.
        lifecycleScope.launch {
            val e = withContext(Dispatchers.IO) { db.configDao().getById(entryId) }
            if (e == null) { finish(); return@launch }
            bindEntry(e)
        }

        // Safe to attach before the load finishes, since confirmDelete returns while entry is
        // null.
        btnDelete.setOnClickListener { confirmDelete() }
    }

    private fun bindEntry(e: ConfigEntry) {
        entry = e
        originalName = e.name
        etName.setText(e.name)
        // Puts the cursor after the last character of the loaded name.
        etName.setSelection(etName.text.length)

        // Pin the content version and baseline rawContent seen at open.
        formConfigVersionRef = ConfigVersionRef.compute(e.rawContent)
        formBaselineRawContent = e.rawContent

        // The profile picker is shown for every entry except a root subscription.
        val showProfile = e.parentId != null || e.type != ConfigType.SUBSCRIPTION
        findViewById<View>(R.id.section_profile).visibility =
            if (showProfile) View.VISIBLE else View.GONE
        if (showProfile) {
            refreshProfileLabel()
            findViewById<View>(R.id.row_profile).setOnClickListener { showProfilePicker() }
        }

        // The per-app profile follows the same visibility as the tunneling profile.
        findViewById<View>(R.id.section_app_profile).visibility =
            if (showProfile) View.VISIBLE else View.GONE
        if (showProfile) {
            refreshAppProfileLabel()
            findViewById<View>(R.id.row_app_profile).setOnClickListener {
                // The click checks tun mode again at click time, as well as through the enabled
                // state set by applyAppProfileTunGate.
                if (SettingsStore.connectionMode(this).hasTun) showAppProfilePicker()
            }
        }
        // Must be set before applyAppProfileTunGate, which does nothing while this is false; an
        // onResume before the load therefore leaves the row untouched.
        appProfileGateBound = showProfile
        applyAppProfileTunGate()

        bindNoRulesNotice(e)
        bindMaskingSection(e, showProfile)
    }

    /**
     * Shows the mihomo "no rules" notice when
     * [MihomoRulesNotice.editorNoticeVisible] says so.
     */
    private fun bindNoRulesNotice(e: ConfigEntry) {
        // Returns when the layout has no such view, leaving the notice logic unused.
        val notice = findViewById<TextView>(R.id.tv_no_rules_notice) ?: return
        val show = MihomoRulesNotice.editorNoticeVisible(
            type = e.type,
            engine = e.engine,
            rawContent = e.rawContent,
            entryId = e.id,
            observed = SettingsStore.mihomoRulesObservation(this, e.id)
        )
        // The text is set on every bind; only the visibility depends on the computed decision.
        notice.text = MihomoRulesNotice.EDITOR_NOTICE
        notice.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Shows the masking controls when [MaskingApplicability] allows them,
     * otherwise the reason text. The whole section is hidden when
     * `showProfile` is false.
     */
    private fun bindMaskingSection(e: ConfigEntry, showProfile: Boolean) {
        val section = findViewById<View>(R.id.section_masking)
        // Hidden for root subscriptions, matching the profile sections above.
        if (!showProfile) {
            section.visibility = View.GONE
            return
        }
        section.visibility = View.VISIBLE
        // The state is decided from the rawContent at bind time and is not recomputed after later
        // saves.
        val state = maskingSectionState(e.rawContent)
        val controlsAvailable = state == MaskingSectionState.CONTROLS
        findViewById<View>(R.id.masking_controls_container).visibility =
            if (controlsAvailable) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_masking_unavailable).apply {
            visibility = if (controlsAvailable) View.GONE else View.VISIBLE
            // The reason is looked up only when unavailable, because maskingUnavailableReason
            // throws for CONTROLS.
            if (!controlsAvailable) text = getString(maskingUnavailableReason(state))
        }
        if (controlsAvailable) setupMaskingControls(e)
    }

    /**
     * Renders the stored masking values and wires the pickers and fields.
     * Browser, domain, delays and iPackets are enabled only while the
     * masking switch is on.
     */
    private fun setupMaskingControls(e: ConfigEntry) {
        val swEnabled = findViewById<Switch>(R.id.switch_masking_enabled)
        val tvBrowser = findViewById<TextView>(R.id.tv_masking_browser_value)
        val tvDomain = findViewById<TextView>(R.id.tv_masking_domain_value)
        val etDomainCustom = findViewById<EditText>(R.id.et_masking_domain_custom)
        val etJunkMin = findViewById<EditText>(R.id.et_masking_junk_min)
        val etJunkMax = findViewById<EditText>(R.id.et_masking_junk_max)
        val rowIPackets = findViewById<View>(R.id.row_masking_ipackets)
        val swIPackets = findViewById<Switch>(R.id.switch_masking_ipackets)

        swEnabled.isChecked = e.maskingEnabled
        // A stored code not in BROWSERS falls back to chrome in both the field and the label.
        maskingBrowser = e.browser.takeIf { it in MaskingControlsValidator.BROWSERS } ?: "chrome"
        tvBrowser.text = browserLabel(maskingBrowser)

        // A non-curated stored domain stays in custom mode with its value intact;
        // a curated one shows its preset.
        val binding = classifyCoverDomain(e.domain)
        // Set before updateNonH3Warning runs below, because currentCoverDomainRaw reads this flag
        // to choose which view to read.
        maskingDomainCustom = binding.isCustom
        if (binding.isCustom) {
            tvDomain.text = getString(R.string.masking_domain_custom)
            etDomainCustom.setText(e.domain)
            etDomainCustom.visibility = View.VISIBLE
        } else {
            tvDomain.text = binding.shownPresetDomain
            etDomainCustom.visibility = View.GONE
        }

        // Stored ints are shown as text; applyMaskingFromControls sends the raw text back through
        // the validator.
        etJunkMin.setText(e.junkDelayMinMs.toString())
        etJunkMax.setText(e.junkDelayMaxMs.toString())

        // The row is shown only when rawContent has iPackets. The switch is still set from the
        // stored value, and apply reads it even while hidden.
        rowIPackets.visibility =
            if (AwgToMihomoConverter.hasIPackets(e.rawContent)) View.VISIBLE else View.GONE
        swIPackets.isChecked = e.useIPackets

        updateNonH3Warning()

        // The enabled state is set from the stored flag before the listener is attached; toggling
        // later only re-enables or disables the dependent controls.
        setDependentMaskingControlsEnabled(e.maskingEnabled)
        swEnabled.setOnCheckedChangeListener { _, on -> setDependentMaskingControlsEnabled(on) }

        findViewById<View>(R.id.row_masking_browser).setOnClickListener { showBrowserPicker() }
        findViewById<View>(R.id.row_masking_domain).setOnClickListener { showDomainPicker() }
        // The non-H3 warning follows the custom field on every change.
        etDomainCustom.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs on every edit, including the setText at bind time if the watcher were attached
            // earlier; here it is attached after setText.
            override fun afterTextChanged(s: Editable?) = updateNonH3Warning()
        })

        // Apply is the only path that persists masking changes; picker choices stay in fields
        // until then.
        findViewById<Button>(R.id.btn_masking_apply).setOnClickListener { applyMaskingFromControls() }
    }

    /**
     * Does not touch the master switch or the apply button, so apply stays usable with masking
     * turned off.
     */
    private fun setDependentMaskingControlsEnabled(enabled: Boolean) {
        val rowBrowser = findViewById<View>(R.id.row_masking_browser)
        val rowDomain = findViewById<View>(R.id.row_masking_domain)
        rowBrowser.isEnabled = enabled
        rowBrowser.isClickable = enabled
        // Disabled rows are dimmed to half opacity as well as made non-clickable.
        rowBrowser.alpha = if (enabled) 1f else 0.5f

        rowDomain.isEnabled = enabled
        rowDomain.isClickable = enabled
        rowDomain.alpha = if (enabled) 1f else 0.5f

        findViewById<EditText>(R.id.et_masking_domain_custom).isEnabled = enabled
        findViewById<EditText>(R.id.et_masking_junk_min).isEnabled = enabled
        findViewById<EditText>(R.id.et_masking_junk_max).isEnabled = enabled
        findViewById<Switch>(R.id.switch_masking_ipackets).isEnabled = enabled
    }

    private fun updateNonH3Warning() {
        // Recomputed from whatever is currently shown, so it follows both picker changes and
        // custom-field edits.
        findViewById<View>(R.id.tv_masking_domain_warning).visibility =
            if (shouldShowNonH3Warning(currentCoverDomainRaw(), maskingDomainCustom)) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /** The cover/domain value as the user currently sees it (custom field or
     * the chosen preset). Feeds both the non-H3 warning and apply. */
    private fun currentCoverDomainRaw(): String =
        if (maskingDomainCustom) findViewById<EditText>(R.id.et_masking_domain_custom).text.toString()
        else findViewById<TextView>(R.id.tv_masking_domain_value).text.toString()

    /**
     * Any code other than firefox or random, including curl, is labelled as chrome.
     */
    private fun browserLabel(code: String): String = when (code) {
        "firefox" -> getString(R.string.masking_browser_firefox)
        "random" -> getString(R.string.masking_browser_random)
        else -> getString(R.string.masking_browser_chrome)
    }

    private fun showBrowserPicker() {
        val labels = arrayOf(
            getString(R.string.masking_browser_chrome),
            getString(R.string.masking_browser_firefox),
            getString(R.string.masking_browser_random),
            getString(R.string.masking_browser_curl)
        )
        // Indexes parallel labels, so the `which` index from the dialog selects both.
        val codes = arrayOf("chrome", "firefox", "random", "curl")
        // curl is listed but cannot be picked.
        val adapter = BrowserPickerAdapter(this, labels, codes)
        AlertDialog.Builder(this)
            .setTitle(R.string.masking_browser_picker_title)
            .setAdapter(adapter) { _, which ->
                // curl cannot be selected; keep the current browser.
                if (codes[which] == "curl") return@setAdapter
                maskingBrowser = codes[which]
                findViewById<TextView>(R.id.tv_masking_browser_value).text = browserLabel(maskingBrowser)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun showDomainPicker() {
        val curated = MaskingControlsValidator.CURATED_DOMAINS
        // The custom option is appended after the curated domains, so its index equals
        // curated.size.
        val labels = (curated + getString(R.string.masking_domain_custom)).toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.masking_domain_picker_title)
            .setItems(labels) { _, which ->
                val edit = findViewById<EditText>(R.id.et_masking_domain_custom)
                val value = findViewById<TextView>(R.id.tv_masking_domain_value)
                // For example, with three curated domains, indices 0 to 2 pick a preset and index
                // 3 switches to custom mode.
                if (which < curated.size) {
                    maskingDomainCustom = false
                    value.text = curated[which]
                    edit.visibility = View.GONE
                } else {
                    // Switching to custom keeps any text already in the custom field rather than
                    // clearing it.
                    maskingDomainCustom = true
                    value.text = getString(R.string.masking_domain_custom)
                    edit.visibility = View.VISIBLE
                }
                updateNonH3Warning()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Validates the masking controls; shows an inline error or saves via
     * [saveMaskingSettings].
     */
    private fun applyMaskingFromControls() {
        val tvError = findViewById<TextView>(R.id.tv_masking_error)
        // Local helper that reads an EditText's current text by view id.
        fun textOf(id: Int) = findViewById<EditText>(id).text.toString()
        val enabled = findViewById<Switch>(R.id.switch_masking_enabled).isChecked
        val useIPackets = findViewById<Switch>(R.id.switch_masking_ipackets).isChecked

        // The validator receives raw UI values; on success its result carries the values that are
        // actually persisted.
        when (val res = MaskingControlsValidator.validate(
            enabled = enabled,
            browser = maskingBrowser,
            isCustomDomain = maskingDomainCustom,
            domainRaw = currentCoverDomainRaw(),
            junkMinRaw = textOf(R.id.et_masking_junk_min),
            junkMaxRaw = textOf(R.id.et_masking_junk_max),
            useIPackets = useIPackets
        )) {
            is MaskingControlsValidator.Result.Invalid -> {
                // Errors are shown inline and nothing is saved.
                tvError.text = res.message
                tvError.visibility = View.VISIBLE
            }
            is MaskingControlsValidator.Result.Valid -> {
                tvError.visibility = View.GONE
                // Results from the save coroutine come back through this callback on the main
                // dispatcher.
                saveMaskingSettings(
                    res.enabled, res.browser, res.domain,
                    res.junkDelayMinMs, res.junkDelayMaxMs, res.useIPackets
                ) { onMaskingSaveResult(it) }
            }
        }
    }

    /**
     * Shows a toast for the save outcome; silent on [MaskingSaveResult.GONE]
     * and [MaskingSaveResult.STALE_REJECTED].
     */
    private fun onMaskingSaveResult(result: MaskingSaveResult) {
        val msgRes = when (result) {
            MaskingSaveResult.SAVED_RECONNECTING -> R.string.masking_saved_reconnecting
            MaskingSaveResult.SAVED_INACTIVE -> R.string.masking_saved_inactive
            MaskingSaveResult.LOCKED -> R.string.masking_locked
            // No toast for these: GONE closes the editor, and STALE_REJECTED shows its own dialog.
            MaskingSaveResult.STALE_REJECTED, MaskingSaveResult.GONE -> return
        }
        // The callback can arrive after the save coroutine finishes, by which time the activity
        // may be closing.
        if (!isFinishing && !isDestroyed) {
            Toast.makeText(this, msgRes, Toast.LENGTH_SHORT).show()
        }
    }

    /** Loads the per-app profile label off the main thread. */
    fun refreshAppProfileLabel() {
        val e = entry ?: return
        lifecycleScope.launch {
            // The label is fetched on IO and assigned after returning to the main dispatcher.
            tvAppProfileValue.text = withContext(Dispatchers.IO) { appProfileLabel(e, this@EditConfigActivity) }
        }
    }

    private fun showAppProfilePicker() {
        val e = entry ?: return
        // Launched in the lifecycle scope so the picker work ends with the activity.
        lifecycleScope.launch { pickAppProfile(e, this@EditConfigActivity) }
    }

    /** Loads the tunneling profile label off the main thread. */
    fun refreshProfileLabel() {
        val e = entry ?: return
        lifecycleScope.launch {
            val label = withContext(Dispatchers.IO) { profileLabel(e, this@EditConfigActivity) }
            tvProfileValue.text = label
        }
    }

    private fun showProfilePicker() {
        val e = entry ?: return
        // Built up front but used only by the create option.
        val repo = ProfileRepository(db, db.profileDao())
        lifecycleScope.launch {
            // first() takes a single snapshot of the profile list; later changes do not update the
            // open dialog.
            val all = db.profileDao().observeAll().first()
            val commons = all.filter { it.scope == ProfileScope.COMMON }
            // Only per-connection profiles owned by this entry are offered.
            val connSpecific = all.filter { it.scope == ProfileScope.PER_CONNECTION && it.ownerConnectionId == e.id }
            val current = e.profileId
            // Each option pairs its label with a suspend action; list order matches dialog item
            // indices.
            data class Opt(val label: String, val apply: suspend () -> Unit)
            val opts = mutableListOf<Opt>()
            // A check mark flags the option matching the entry's current profileId; null means the
            // default.
            opts += Opt("По умолчанию (общий)" + if (current == null) "  ✓" else "") {
                withContext(Dispatchers.IO) { selectDefaultProfile(this@EditConfigActivity, e) }
            }
            for (c in commons) {
                opts += Opt("Общий: ${c.name}" + if (current == c.id) "  ✓" else "") {
                    withContext(Dispatchers.IO) { selectCommonProfile(this@EditConfigActivity, e, c) }
                }
            }
            for (c in connSpecific) {
                opts += Opt("Для этого соединения: ${c.name}" + if (current == c.id) "  ✓" else "") {
                    withContext(Dispatchers.IO) { selectConnectionProfile(this@EditConfigActivity, e, c) }
                }
            }
            // The create option is always last.
            opts += Opt("+ Создать профиль для этого соединения") {
                withContext(Dispatchers.IO) { createConnectionProfile(repo, e, this@EditConfigActivity) }
            }
            AlertDialog.Builder(this@EditConfigActivity)
                .setTitle("Профиль туннелирования")
                .setItems(opts.map { it.label }.toTypedArray()) { _, which ->
                    // The chosen action runs in the lifecycle scope, so it is cancelled if the
                    // activity is destroyed mid-write; the label follows the stored row after it.
                    lifecycleScope.launch(block = ApplyPickerAction(opts.map { it.apply }, which, this@EditConfigActivity, e))
                }
                .setNegativeButton("Отмена", null)
                .show()
        }
    }

    /**
     * Reads the row, transforms it, then reads it again. If manualOrder changed between the reads,
     * a rollback is logged tagged root or child. The row built from the first read is written
     * either way. Returns without writing when the row is gone.
     */
    suspend fun rewriteRow(id: Long, transform: (ConfigEntry) -> ConfigEntry) {
        val dao = db.configDao()
        val cur = dao.getById(id) ?: return
        val next = transform(cur)
        // Re-read before writing; if manualOrder moved meanwhile, log a rollback.
        val re = dao.getById(id)
        if (re != null && re.manualOrder != cur.manualOrder) {
            ManualOrderLog.rollback(
                if (cur.parentId == null) "root" else "child",
                "config_edit"
            )
        }
        dao.update(next)
        // Widgets are refreshed after each write so they reflect the new row.
        ShimmerWidgetProvider.refreshAll(applicationContext)
    }

    suspend fun bind(e: ConfigEntry, profileId: Long?) {
        // Replaces only profileId; all other fields come from the row read inside rewriteRow.
        withContext(Dispatchers.IO) { rewriteRow(e.id) { it.copy(profileId = profileId) } }
    }

    private fun confirmDelete() {
        val e = entry ?: return
        AlertDialog.Builder(this)
            .setTitle("Удалить ${e.name}?")
            .setPositiveButton("Удалить") { _, _ ->
                lifecycleScope.launch { deleteConfigEntry(this@EditConfigActivity, e) }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun saveNameAndFinish() {
        // Called from both back paths. finish later triggers onStop, whose saveName sees the name
        // already recorded and returns.
        saveName()
        finish()
    }

    override fun onBackPressed() {
        saveNameAndFinish()
    }

    override fun onStop() {
        // Saving here covers leaving the editor by means other than back. For example, renaming A
        // to B and pressing back writes once; the onStop call then finds B equal to originalName.
        saveName()
        super.onStop()
    }

    /** Re-applies the tun gate on the per-app profile row. */
    override fun onResume() {
        super.onResume()
        // Connection mode may change while the editor is in the background, so the gate is
        // re-applied each time it returns.
        applyAppProfileTunGate()
    }

    private fun applyAppProfileTunGate() {
        // Skipped when the row is hidden or the entry is not yet bound.
        if (!appProfileGateBound) return
        val hasTun = SettingsStore.connectionMode(this).hasTun
        val row = findViewById<View>(R.id.row_app_profile)
        row.isEnabled = hasTun
        row.isClickable = hasTun
        row.alpha = if (hasTun) 1f else 0.5f
        // The inactive hint is shown exactly when the row is disabled.
        findViewById<View>(R.id.tv_app_profile_inactive).visibility =
            if (hasTun) View.GONE else View.VISIBLE
    }

    private fun saveName() {
        val e = entry ?: return
        val newName = etName.text.toString().trim()
        // Blank names are not persisted; the field keeps the text, but the stored name stays as it
        // was.
        if (newName.isEmpty() || newName == originalName) return
        // Updated before the write is launched, so repeated calls during shutdown do not queue
        // duplicate writes.
        originalName = newName
        // NonCancellable so the write completes even if the activity is closing.
        lifecycleScope.launch {
            withContext(NonCancellable + Dispatchers.IO) {
                saveNameEntry(this@EditConfigActivity, e, newName)
            }
        }
    }

    /**
     * Persists the masking settings, expecting the rawContent seen at editor
     * open. If no row was updated, the editor closes when the entry is gone or
     * shows a stale-config dialog otherwise. After a save the tunnel is
     * reconnected when [MaskingApplyDecision] says so. [onResult] is always
     * called, also on failure.
     */
    internal fun saveMaskingSettings(
        maskingEnabled: Boolean,
        browser: String,
        domain: String,
        junkDelayMinMs: Int,
        junkDelayMaxMs: Int,
        useIPackets: Boolean,
        onResult: (MaskingSaveResult) -> Unit = {}
    ) {
        // The entry and baseline are captured at call time; the coroutine uses these, not later
        // field values.
        val e = entry
        val expectedRawContent = formBaselineRawContent
        if (e == null || expectedRawContent == null) {
            // Reported without taking the lock when nothing is bound yet.
            onResult(MaskingSaveResult.GONE); return
        }
        if (!maskingOpInProgress.compareAndSet(false, true)) {
            // A second apply while a save is running gets LOCKED at once instead of waiting.
            onResult(MaskingSaveResult.LOCKED); return
        }
        lifecycleScope.launch {
            // Stays GONE if an exception escapes, so the finally block still reports an outcome.
            var result = MaskingSaveResult.GONE
            try {
                // NonCancellable lets the guarded write finish even if the activity is destroyed.
                // The count is the number of rows matched by id and expected rawContent.
                val applied = withContext(NonCancellable + Dispatchers.IO) {
                    countAffectedRows(
                        this@EditConfigActivity, e, expectedRawContent, maskingEnabled, browser, domain,
                        junkDelayMinMs, junkDelayMaxMs, useIPackets
                    )
                }
                if (applied == 0) {
                    // Nothing updated: the entry is either gone or its content changed.
                    val stillThere = withContext(Dispatchers.IO) { db.configDao().getById(e.id) }
                    if (stillThere == null) {
                        result = MaskingSaveResult.GONE
                        finish()
                    } else {
                        result = MaskingSaveResult.STALE_REJECTED
                        showStaleSaveReject()
                    }
                } else {
                    // The baseline and version are refreshed so the next save compares against the
                    // content just written.
                    val fresh = withContext(Dispatchers.IO) { db.configDao().getById(e.id) }
                    if (fresh != null) {
                        entry = fresh
                        formBaselineRawContent = fresh.rawContent
                        formConfigVersionRef = ConfigVersionRef.compute(fresh.rawContent)
                    }
                    // The decision uses whether the tunnel service runs and which entry it runs,
                    // compared with this entry's id.
                    when (
                        MaskingApplyDecision.decide(
                            TunVpnService.isRunning(),
                            TunVpnService.runningEntryId,
                            e.id
                        )
                    ) {
                        MaskingApplyOutcome.RECONNECT -> {
                            // Reconnects only when the decision calls for it; otherwise the
                            // settings wait for the next connect.
                            triggerHonestReconnect()
                            result = MaskingSaveResult.SAVED_RECONNECTING
                        }
                        MaskingApplyOutcome.SAVE_ONLY -> result = MaskingSaveResult.SAVED_INACTIVE
                    }
                }
            } finally {
                // The lock is released before the callback, so a retry from onResult is not
                // reported as LOCKED.
                maskingOpInProgress.set(false)
                onResult(result)
            }
        }
    }

    /** Asks [TunVpnService] to reconnect via a foreground-service intent. */
    private fun triggerHonestReconnect() {
        val intent = Intent(this, TunVpnService::class.java).apply {
            action = "com.drarano.RECONNECT"
        }
        // ContextCompat uses startForegroundService on API 26 and above and startService below.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun showStaleSaveReject() {
        // No dialog is shown on a finishing or destroyed activity.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle("Конфигурация обновилась")
            .setMessage(
                "Конфиг AmneziaWG изменился, пока был открыт редактор (обновилась подписка). " +
                    "Настройки маскировки не сохранены, чтобы не привязать их к устаревшей версии конфига. " +
                    "Откройте редактор заново и повторите."
            )
            .setPositiveButton("Ок") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }
}
