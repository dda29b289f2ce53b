/*
 * Lets the user choose which apps a stored split-tunnel profile sends around or through the VPN.
 * It edits the profile's exclude set or its include set, depending on the profile's mode. onCreate
 * wires the views, loads the profile on an IO thread using the id from the intent, and only then
 * builds the app list with buildAppList and hands it to BypassAdapter. The profile field holds the
 * in-memory copy: each toggle, select-all, mark-RU action and mode switch replaces it with a
 * modified copy and launches a repository update. The adapter keeps the full list and a filtered
 * visible list, and every refilter refreshes the activity's counter and select-all label.
 */
package com.drarano

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drarano.db.AppDatabase
import com.drarano.db.SettingsStore
import com.drarano.db.appsplit.AppSplitProfile
import com.drarano.db.appsplit.AppSplitProfileRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Выбор приложений для split-туннелирования. Один экран для двух режимов:
 *   EXCLUDE — выбранное МИМО (прямо), остальное через VPN. +авто из RussianWhitelist.
 *   INCLUDE — только выбранное через VPN, остальное прямо. авто НЕТ.
 */
class BypassAppsActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra carrying the profile's Long id; when it is absent profileId stays -1, and
         * the lookup in onCreate decides whether the screen stays open.
         */
        const val EXTRA_APP_SPLIT_PROFILE_ID = "app_split_profile_id"
    }

    /**
     * One row of the list. icon starts null and is cached on first bind. checked is flipped in
     * place by row clicks and select-all, so the same instance is shared by the adapter's all and
     * visible lists. locked rows show a disabled checkbox.
     */
    data class AppItem(
        val packageName: String,
        val label: String,
        var icon: Drawable?,
        val installed: Boolean,
        var checked: Boolean,
        val locked: Boolean = false,
        val isOwn: Boolean = false,
    )

    private lateinit var repo: AppSplitProfileRepository
    /**
     * Null until the IO lookup in onCreate finishes; while it is null, currentSelection returns an
     * empty set and saveSelection and persistMode return without doing anything.
     */
    private var profile: AppSplitProfile? = null
    /**
     * EXCLUDE is a default only until the profile loads; after that this mirrors profile.mode and
     * picks which of the two package sets is read and written.
     */
    private var mode: SettingsStore.SplitMode = SettingsStore.SplitMode.EXCLUDE
    private var profileId: Long = -1L

    private lateinit var adapter: BypassAdapter
    private lateinit var etSearch: EditText
    private lateinit var tvCount: TextView
    private lateinit var tvModeHint: TextView
    private lateinit var btnFilterSelected: TextView
    private lateinit var btnSelectAll: TextView
    private lateinit var btnShowSystem: TextView
    private lateinit var btnFilterRu: TextView
    private lateinit var btnMarkRu: TextView
    private lateinit var btnModeExclude: TextView
    private lateinit var btnModeInclude: TextView
    private lateinit var loadingContainer: View

    /**
     * showSystem is loaded from and saved to SettingsStore, while the other two flags last only as
     * long as this activity instance.
     */
    private var showOnlySelected = false
    private var showOnlyRu = false
    private var showSystem = false

    /**
     * Returns the include set in INCLUDE mode and the exclude set otherwise, so the same UI code
     * edits whichever set the current mode uses.
     */
    private fun currentSelection(): Set<String> {
        val p = profile ?: return emptySet()
        return if (mode == SettingsStore.SplitMode.INCLUDE) p.includePackages else p.excludePackages
    }

    /**
     * Replaces the in-memory profile first, so the next currentSelection call sees the new set
     * without waiting for the database write launched after it.
     */
    private fun saveSelection(selection: Set<String>) {
        val p = profile ?: return
        val updated = if (mode == SettingsStore.SplitMode.INCLUDE) {
            p.copy(includePackages = selection)
        } else {
            p.copy(excludePackages = selection)
        }
        profile = updated
        lifecycleScope.launch { repo.update(updated) }
    }

    /**
     * Changes only the mode; both package sets stay as they are, so switching back brings back
     * that mode's earlier selection.
     */
    private fun persistMode(newMode: SettingsStore.SplitMode) {
        val p = profile ?: return
        val updated = p.copy(mode = newMode)
        profile = updated
        lifecycleScope.launch { repo.update(updated) }
    }

    /**
     * The repository and views are set up before any listener, and the profile loads last; until
     * it arrives, callbacks read an empty selection and save nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.applyToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bypass_apps)
        val db = AppDatabase.get(this)
        repo = AppSplitProfileRepository(db, db.appSplitProfileDao())
        profileId = intent.getLongExtra(EXTRA_APP_SPLIT_PROFILE_ID, -1L)

        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }
        etSearch = findViewById(R.id.et_search)
        tvCount = findViewById(R.id.tv_count)
        tvModeHint = findViewById(R.id.tv_mode_hint)
        btnFilterSelected = findViewById(R.id.btn_filter_selected)
        btnSelectAll = findViewById(R.id.btn_select_all)
        btnShowSystem = findViewById(R.id.btn_show_system)
        btnFilterRu = findViewById(R.id.btn_filter_ru)
        btnMarkRu = findViewById(R.id.btn_mark_ru)
        btnModeExclude = findViewById(R.id.btn_mode_exclude)
        btnModeInclude = findViewById(R.id.btn_mode_include)
        loadingContainer = findViewById(R.id.loading_container)
        showSystem = SettingsStore.bypassShowSystemApps(this)

        val rv = findViewById<RecyclerView>(R.id.rv_apps)
        // Copies the current set, adds or removes the one toggled package and saves it, then
        // refreshes the counter and the select-all label.
        adapter = BypassAdapter { pkg, checked ->
            val selection = currentSelection().toMutableSet()
            if (checked) selection.add(pkg) else selection.remove(pkg)
            saveSelection(selection)
            updateCount()
            updateSelectAllLabel()
        }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Passes both stored filter flags along with the query, so typing keeps the
            // selected-only and RU-only filters in force.
            override fun afterTextChanged(s: Editable?) {
                adapter.filter(s?.toString().orEmpty(), showOnlySelected, showOnlyRu)
            }
        })

        btnFilterSelected.setOnClickListener {
            showOnlySelected = !showOnlySelected
            renderFilterSelectedBtn()
            // The RU flag is not passed, so filter falls back to the adapter's stored onlyRu value
            // and that filter stays as it was.
            adapter.filter(etSearch.text?.toString().orEmpty(), showOnlySelected)
        }

        btnSelectAll.setOnClickListener {
            // Acts only on visible, unlocked rows: if any of them is unchecked they all get
            // checked, otherwise they all get unchecked. With A checked and B unchecked, both end
            // up checked, and a second click unchecks both. Locked and filtered-out rows keep
            // their state.
            val shouldCheck = adapter.visibleUnlocked().any { !it.checked }
            val selection = currentSelection().toMutableSet()
            adapter.visibleUnlocked().forEach {
                it.checked = shouldCheck
                if (shouldCheck) selection.add(it.packageName) else selection.remove(it.packageName)
            }
            saveSelection(selection)
            // Rows were changed in place, so a refilter is enough to redraw them and to recompute
            // which rows pass the selected-only filter.
            adapter.reapply()
            updateCount()
            updateSelectAllLabel()
        }

        btnModeExclude.setOnClickListener {
            if (mode != SettingsStore.SplitMode.EXCLUDE) switchMode(SettingsStore.SplitMode.EXCLUDE)
        }
        btnModeInclude.setOnClickListener {
            if (mode != SettingsStore.SplitMode.INCLUDE) switchMode(SettingsStore.SplitMode.INCLUDE)
        }

        btnShowSystem.setOnClickListener {
            // Reloads the whole list rather than refiltering, because buildAppList decides which
            // non-launchable apps are listed at all.
            showSystem = !showSystem
            SettingsStore.setBypassShowSystemApps(this, showSystem)
            renderShowSystemBtn()
            // пересобираем список с учётом тумблера
            lifecycleScope.launch { loadApps() }
        }

        btnFilterRu.setOnClickListener {
            showOnlyRu = !showOnlyRu
            renderFilterRuBtn()
            adapter.filter(etSearch.text?.toString().orEmpty(), showOnlySelected, showOnlyRu)
        }

        btnMarkRu.setOnClickListener {
            lifecycleScope.launch {
                // Gathers, off the main thread, the installed packages whose names start with
                // "ru." or that appear in RussianWhitelist.PACKAGE_NAMES.
                val installedRu = withContext(Dispatchers.IO) {
                    val installed = packageManager.getInstalledPackages(0)
                        .map { it.packageName }.toHashSet()
                    val whitelist = RussianWhitelist.PACKAGE_NAMES.toHashSet()
                    installed.filter { it.startsWith("ru.") || it in whitelist }.toSet()
                }
                val selection = currentSelection().toMutableSet()
                // Works as a toggle. With found {ru.a, ru.b} and selection {ru.a}, the missing
                // package is added, giving {ru.a, ru.b}; pressing again removes both, giving {}.
                // An empty result leaves the selection unchanged, but it is still saved.
                if (installedRu.isNotEmpty()) {
                    val allSelected = installedRu.all { it in selection }
                    if (allSelected) selection.removeAll(installedRu) else selection.addAll(installedRu)
                }
                saveSelection(selection)
                // Re-derives every row's checked flag from the new set, since many rows that were
                // never clicked may have changed.
                adapter.rebuildForMode(mode, selection)
                updateCount()
                updateSelectAllLabel()
            }
        }

        // The loader stays up from here until loadApps hides it; if no profile is found, the
        // activity finishes instead.
        loadingContainer.visibility = View.VISIBLE
        lifecycleScope.launch {
            val p = withContext(Dispatchers.IO) { repo.getById(profileId) }
            if (p == null) { finish(); return@launch }
            profile = p
            // mode must be set before renderModeTabs and loadApps, because both of them, and
            // buildAppList, read it.
            mode = p.mode
            renderModeTabs()
            renderFilterSelectedBtn()
            renderShowSystemBtn()
            renderFilterRuBtn()
            loadApps()
        }
    }

    /** Строит и показывает список приложений. Гейтит видимость лоадера. */
    private suspend fun loadApps() {
        // Shown again here because this also runs after the system-app toggle and after mode
        // switches, not only on first load.
        loadingContainer.visibility = View.VISIBLE
        // Built on an IO thread because it queries the package manager for labels and launch
        // intents of every installed app.
        val apps = withContext(Dispatchers.IO) { buildAppList() }
        adapter.setItems(apps)
        loadingContainer.visibility = View.GONE
        updateCount()
        updateSelectAllLabel()
    }

    /**
     * Gives immediate feedback by re-deriving locked and checked on the rows already loaded, then
     * launches a full rebuild. The rebuild is needed because non-launchable apps are listed only
     * when they are in the current mode's saved set.
     */
    private fun switchMode(newMode: SettingsStore.SplitMode) {
        mode = newMode
        persistMode(newMode)
        renderModeTabs()
        loadingContainer.visibility = View.VISIBLE
        // Runs after persistMode, so it returns the set that belongs to the new mode.
        val selection = currentSelection()
        adapter.rebuildForMode(mode, selection)
        loadingContainer.visibility = View.GONE
        updateCount()
        updateSelectAllLabel()
        lifecycleScope.launch { loadApps() }
    }

    /**
     * Gives the active tab toolbar colours, sets the other tab's background to 0 (a fully
     * transparent colour) and shows the hint text for the mode.
     */
    private fun renderModeTabs() {
        val activeText = ThemeManager.color(this, R.attr.shimmerToolbarText)
        val inactiveText = ThemeManager.color(this, R.attr.shimmerTextPrimary)
        val activeBody = ThemeManager.color(this, R.attr.shimmerToolbar)
        if (mode == SettingsStore.SplitMode.EXCLUDE) {
            btnModeExclude.setTextColor(activeText); btnModeExclude.setBackgroundColor(activeBody)
            btnModeInclude.setTextColor(inactiveText); btnModeInclude.setBackgroundColor(0)
            tvModeHint.text = "Выбранные приложения идут мимо VPN, остальные — через VPN"
        } else {
            btnModeInclude.setTextColor(activeText); btnModeInclude.setBackgroundColor(activeBody)
            btnModeExclude.setTextColor(inactiveText); btnModeExclude.setBackgroundColor(0)
            tvModeHint.text = "Через VPN идут только выбранные, остальные напрямую"
        }
    }

    /**
     * The three render*Btn methods follow one pattern: toolbar colours when the flag is on,
     * primary text on a transparent background when it is off.
     */
    private fun renderFilterSelectedBtn() {
        val activeText = ThemeManager.color(this, R.attr.shimmerToolbarText)
        val inactiveText = ThemeManager.color(this, R.attr.shimmerTextPrimary)
        val activeBody = ThemeManager.color(this, R.attr.shimmerToolbar)
        btnFilterSelected.setTextColor(if (showOnlySelected) activeText else inactiveText)
        btnFilterSelected.setBackgroundColor(if (showOnlySelected) activeBody else 0)
    }

    private fun renderShowSystemBtn() {
        val activeText = ThemeManager.color(this, R.attr.shimmerToolbarText)
        val inactiveText = ThemeManager.color(this, R.attr.shimmerTextPrimary)
        val activeBody = ThemeManager.color(this, R.attr.shimmerToolbar)
        btnShowSystem.setTextColor(if (showSystem) activeText else inactiveText)
        btnShowSystem.setBackgroundColor(if (showSystem) activeBody else 0)
    }

    private fun renderFilterRuBtn() {
        val activeText = ThemeManager.color(this, R.attr.shimmerToolbarText)
        val inactiveText = ThemeManager.color(this, R.attr.shimmerTextPrimary)
        val activeBody = ThemeManager.color(this, R.attr.shimmerToolbar)
        btnFilterRu.setTextColor(if (showOnlyRu) activeText else inactiveText)
        btnFilterRu.setBackgroundColor(if (showOnlyRu) activeBody else 0)
    }

    /**
     * Собирает список:
     *  - в EXCLUDE пакеты из RussianWhitelist и авто-bypass отмечены и заблокированы;
     *    в INCLUDE автоматики нет.
     *  - неустановленные пакеты из RussianWhitelist добавляются в конец.
     * Системные: ВСЕГДА включаем сохранённый выбор (чтобы в INCLUDE видеть выбранные
     * системные), остальные — только по тумблеру showSystem. Сортировка по label.
     */
    private fun buildAppList(): List<AppItem> {
        // Кандидат в список — без icon/checked/locked
        data class Pending(
            val pkg: String,
            val labelRaw: String,
            val isOwn: Boolean,
        )

        val pm = packageManager
        // Read once; it decides both which hidden apps are kept and which rows start checked.
        val savedSelection = currentSelection()
        val whitelist = RussianWhitelist.PACKAGE_NAMES.toHashSet()
        val installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        // Used at the end to append only the whitelisted packages that are not installed.
        val installedSet = installedApps.map { it.packageName }.toHashSet()
        // Pending holds only the package, raw label and own flag; icons are loaded later in bind.
        // Sorting uses the lowercase label, so letter case does not split the order.
        val raw = installedApps
            .mapNotNull { app ->
                val pkg = app.packageName
                val hasLaunch = pm.getLaunchIntentForPackage(pkg) != null
                val own = pkg == packageName
                // Without showSystem, an app is dropped only if it has no launch intent, is not
                // selected, is not whitelisted and is not this app. A package with no launcher
                // entry is hidden, but it stays listed once it is in the saved set.
                if (!showSystem && !hasLaunch && pkg !in savedSelection && pkg !in whitelist && !own) return@mapNotNull null
                Pending(pkg, pm.getApplicationLabel(app).toString(), own)
            }
            .sortedBy { it.labelRaw.lowercase() }

        // isRu counts both whitelist membership and RussianWhitelist.isRuAutoBypass, so in EXCLUDE
        // a row can be locked and checked even when it is missing from savedSelection.
        return raw.map { (pkg, labelRaw, own) ->
            val isRu = pkg in whitelist || RussianWhitelist.isRuAutoBypass(pkg)
            // Своё приложение заблокировано в обоих режимах, в EXCLUDE оно ещё и отмечено.
            val autoLocked = when (mode) {
                SettingsStore.SplitMode.EXCLUDE -> own || isRu
                SettingsStore.SplitMode.INCLUDE -> own
            }
            AppItem(
                packageName = pkg,
                label = labelRaw + if (own) " (это приложение)" else "",
                icon = null,
                installed = true,
                checked = pkg in savedSelection || (autoLocked && mode == SettingsStore.SplitMode.EXCLUDE),
                locked = autoLocked,
                isOwn = own,
            )
        } + RussianWhitelist.PACKAGE_NAMES
            .filter { it !in installedSet }
            .map {
                // Not-installed whitelist packages come after the sorted installed rows and are
                // labelled by the last part of the package name, so a.b.app shows as "app". In
                // EXCLUDE they are checked and locked; in INCLUDE they are unchecked and free.
                AppItem(
                    packageName = it,
                    label = it.substringAfterLast('.'),
                    icon = null,
                    installed = false,
                    checked = mode == SettingsStore.SplitMode.EXCLUDE,
                    locked = mode == SettingsStore.SplitMode.EXCLUDE,
                )
            }
    }

    private fun updateCount() {
        // The first number counts checked rows in the whole list; the second is the number of rows
        // currently visible after filtering.
        tvCount.text = "Выбрано: ${adapter.checkedCount()} из ${adapter.itemCount}"
    }

    private fun updateSelectAllLabel() {
        // «Все» если есть неотмеченные, иначе «Снять»
        val hasUnchecked = adapter.visibleUnlocked().any { !it.checked }
        btnSelectAll.text = if (hasUnchecked) "Все" else "Снять"
    }

    // ── Адаптер ──────────────────────────────────────────────────────────────

    inner class BypassAdapter(
        private val onToggle: (String, Boolean) -> Unit
    ) : RecyclerView.Adapter<BypassAdapter.VH>() {

        /**
         * all is the full built list and visible is the filtered subset; positions in
         * onBindViewHolder index into visible.
         */
        private var all: List<AppItem> = emptyList()
        private var visible: List<AppItem> = emptyList()
        /**
         * The current filter state is kept so that reapply, setItems and rebuildForMode re-run the
         * same filter.
         */
        private var query = ""
        private var onlySelected = false
        private var onlyRu = false

        fun setItems(items: List<AppItem>) {
            all = items
            applyFilter()
        }

        /**
         * Keeps the same rows and their cached icons and only re-derives locked and checked for
         * the new mode, using the same rules as buildAppList.
         */
        fun rebuildForMode(newMode: SettingsStore.SplitMode, newSelection: Set<String>) {
            val wl = RussianWhitelist.PACKAGE_NAMES.toHashSet()
            all = all.map { item ->
                val locked = when (newMode) {
                    SettingsStore.SplitMode.EXCLUDE ->
                        item.isOwn || item.packageName in wl || RussianWhitelist.isRuAutoBypass(item.packageName)
                    SettingsStore.SplitMode.INCLUDE -> item.isOwn
                }
                // Here checked comes from newSelection plus auto-locked rows in EXCLUDE, and
                // locked is worked out again for the new mode.
                item.copy(
                    checked = item.packageName in newSelection ||
                        (locked && newMode == SettingsStore.SplitMode.EXCLUDE),
                    locked = locked,
                )
            }
            applyFilter()
        }

        /**
         * Any argument left out keeps its stored value, so callers can change just the query.
         */
        fun filter(q: String, onlyChecked: Boolean = onlySelected, ruOnly: Boolean = onlyRu) {
            query = q; onlySelected = onlyChecked; onlyRu = ruOnly
            applyFilter()
        }

        fun reapply() = applyFilter()

        private fun applyFilter() {
            // A row passes if the query is blank or found in its label or package, ignoring case.
            // It must also be checked when selected-only is on, and start with "ru." or be
            // whitelisted when RU-only is on. isRuAutoBypass is not used here.
            val wl = RussianWhitelist.PACKAGE_NAMES.toHashSet()
            visible = all.filter { item ->
                val matchQuery = query.isBlank() ||
                    item.label.contains(query, ignoreCase = true) ||
                    item.packageName.contains(query, ignoreCase = true)
                val matchChecked = !onlySelected || item.checked
                val matchRu = !onlyRu || item.packageName.startsWith("ru.") || item.packageName in wl
                matchQuery && matchChecked && matchRu
            }
            // Every refilter reports a full data change and then refreshes the activity's counter
            // and select-all label through the inner-class reference.
            notifyDataSetChanged()
            updateCount()
            updateSelectAllLabel()
        }

        /**
         * Counts over all rows, so checked rows hidden by the filter still count.
         */
        fun checkedCount() = all.count { it.checked }
        /**
         * Select-all and its label use this so that they only touch rows the user can both see and
         * change.
         */
        fun visibleUnlocked() = visible.filter { !it.locked }

        override fun getItemCount() = visible.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bypass_app, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(visible[position])
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            private val ivIcon: ImageView = v.findViewById(R.id.iv_app_icon)
            private val tvLabel: TextView = v.findViewById(R.id.tv_app_label)
            private val tvPkg: TextView = v.findViewById(R.id.tv_app_pkg)
            private val tvNotInstalled: TextView = v.findViewById(R.id.tv_not_installed)
            private val cbBypass: CheckBox = v.findViewById(R.id.cb_bypass)

            fun bind(item: AppItem) {
                // The icon is fetched on first bind and cached on the item. If the lookup fails it
                // stays null and the default app icon is shown; not-installed rows never attempt a
                // lookup.
                if (item.icon == null && item.installed) {
                    item.icon = runCatching {
                        this@BypassAppsActivity.packageManager.getApplicationIcon(item.packageName)
                    }.getOrNull()
                }
                if (item.icon != null) ivIcon.setImageDrawable(item.icon)
                else ivIcon.setImageResource(android.R.drawable.sym_def_app_icon)

                tvLabel.text = item.label
                tvPkg.text = item.packageName
                tvNotInstalled.visibility = if (item.installed) View.GONE else View.VISIBLE

                // A recycled holder may still carry a listener for another item; clearing it first
                // stops the isChecked assignment from reporting a toggle for the wrong package.
                cbBypass.setOnCheckedChangeListener(null)
                cbBypass.isChecked = item.checked
                cbBypass.isEnabled = !item.locked
                cbBypass.alpha = if (item.locked) 0.4f else 1f

                // Locked rows get no click handling and a dimmed, disabled checkbox, so they
                // change only through rebuilds.
                if (item.locked) {
                    itemView.setOnClickListener(null)
                    itemView.isClickable = false
                } else {
                    itemView.isClickable = true
                    // A click anywhere on the row flips the checkbox and updates the shared item
                    // before the change goes to onToggle.
                    itemView.setOnClickListener {
                        val next = !cbBypass.isChecked
                        cbBypass.isChecked = next
                        item.checked = next
                        onToggle(item.packageName, next)
                    }
                    cbBypass.setOnCheckedChangeListener { _, checked ->
                        item.checked = checked
                        onToggle(item.packageName, checked)
                    }
                }
            }
        }
    }
}
