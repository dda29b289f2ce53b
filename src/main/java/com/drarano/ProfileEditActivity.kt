/*
 * Edits one routing profile: it loads the profile's name, scope, owner connection and ordered
 * actions, shows the actions in a RecyclerView, and lets the user add, reorder, delete and edit
 * actions and their targets through dialogs built in code. Every change to the in-memory action
 * list is followed by persist(), which writes a renumbered snapshot through
 * ProfileRepository.replaceActions under a mutex. The name is saved by a 400 ms debounce and again
 * on pause. All saves wait for the loaded flag, which load() sets only after the stored values are
 * in the views. The target dialog switches between plain values and bundled, imported (.dat) or
 * online geo categories, and builds searchable category dropdowns for them.
 */
package com.drarano

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.TypedValue
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Filter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigListing
import com.drarano.db.profile.ActionType
import com.drarano.db.profile.ActionWithTargets
import com.drarano.db.profile.BundledGeoCategories
import com.drarano.db.profile.CategoryMetadata
import com.drarano.db.profile.CustomGeositeStore
import com.drarano.db.profile.GeoCategoryRepository
import com.drarano.db.profile.GeoKind
import com.drarano.db.profile.GeoSource
import com.drarano.db.profile.ProfileAction
import com.drarano.db.profile.ProfileRepository
import com.drarano.db.profile.ProfileScope
import com.drarano.db.profile.ProfileTarget
import com.drarano.db.profile.TargetType
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

class ProfileEditActivity : AppCompatActivity() {

    /**
     * Created in onCreate from the app database before anything reads it.
     */
    lateinit var repo: ProfileRepository
    /**
     * Read from EXTRA_PROFILE_ID; 0 means no profile was passed, and onCreate finishes at once in
     * that case.
     */
    var profileId: Long = 0L
    /**
     * Stays false until load() has filled the views and the list, so persist() and the name
     * watcher write nothing before the stored state is shown.
     */
    private var loaded = false
    /**
     * The same list instance is handed to ActionAdapter, so every change here must be followed by
     * an adapter notify call and by persist().
     */
    private val actions = mutableListOf<ActionWithTargets>()

    private lateinit var etName: EditText
    private lateinit var rv: RecyclerView
    private lateinit var adapter: ActionAdapter

    // Parallel-routing support: the connection that owns this profile (null when
    // none) and the connectable siblings with the same engine that this profile's
    // actions may individually route through.
    private var ownerConnectionId: Long? = null
    /**
     * Looked up by ownerConnectionId among all config entries in load(); stays null when the
     * profile has no owner or the entry is not found.
     */
    private var ownerConnection: ConfigEntry? = null
    /**
     * Empty unless ownerConnection is set; the route spinner lists these after the owner entry,
     * and connectionName resolves ids against them.
     */
    private var siblingCandidates: List<ConfigEntry> = emptyList()
    /**
     * Route selection is shown and stored only when this is PER_CONNECTION; defaults to COMMON
     * until load() reads the stored scope.
     */
    private var profileScope: ProfileScope = ProfileScope.COMMON

    /**
     * Serialises replaceActions calls so that two launched saves cannot run their writes
     * interleaved.
     */
    private val persistMutex = Mutex()
    /**
     * Pending debounced rename; cancelled by each new keystroke and by onPause.
     */
    private var nameSaveJob: kotlinx.coroutines.Job? = null

    /**
     * Receives the category picker's result; a non-OK result, a missing "picked_categories" extra
     * or an empty selection adds nothing.
     */
    private val categoryPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val picked = result.data?.getStringArrayExtra("picked_categories")?.toList()
            ?: return@registerForActivityResult
        if (picked.isEmpty()) return@registerForActivityResult

        // Append one PROXY action targeting all picked geo categories to the END of the list.
        val targets = picked.map {
            // actionId 0 is used for a target whose action has not been saved yet; every picked
            // category becomes a BUNDLED GEO target of the one new action.
            ProfileTarget(actionId = 0L, targetType = TargetType.GEO, value = it, geoSource = GeoSource.BUNDLED)
        }
        // orderIndex is the current size, so the new action goes last; persist() renumbers all
        // actions anyway.
        actions += ActionWithTargets(
            ProfileAction(
                profileId = profileId, orderIndex = actions.size, action = ActionType.PROXY,
            ),
            targets,
        )
        adapter.notifyItemInserted(actions.size - 1)
        persist()
        Toast.makeText(
            this, "Добавлено действие с ${picked.size} категориями", Toast.LENGTH_SHORT
        ).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that views inflated afterwards use it.
        ThemeManager.applyToActivity(this); super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_edit)
        val db = AppDatabase.get(this)
        repo = ProfileRepository(db, db.profileDao())
        profileId = intent.getLongExtra(EXTRA_PROFILE_ID, 0L)
        // Without a profile id there is nothing to edit, and returning here skips all view setup.
        if (profileId == 0L) { finish(); return }

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        etName = findViewById(R.id.et_name)
        rv = findViewById(R.id.rv_actions)
        rv.layoutManager = LinearLayoutManager(this)
        adapter = ActionAdapter(
            actions,
            onClick = { idx -> showActionEditor(idx) },
            onMoveUp = { idx ->
                if (idx > 0) { actions[idx] = actions[idx - 1].also { actions[idx - 1] = actions[idx] }
                               adapter.notifyDataSetChanged(); persist() }
            },
            onMoveDown = { idx ->
                if (idx < actions.size - 1) { actions[idx] = actions[idx + 1].also { actions[idx + 1] = actions[idx] }
                                              adapter.notifyDataSetChanged(); persist() }
            },
            onDelete = { idx -> actions.removeAt(idx); adapter.notifyDataSetChanged(); persist() },
            connectionName = { id ->
                when {
                    // A null id means the action routes through the owner connection, so no name
                    // is returned.
                    id == null -> null
                    // The owner's id is matched first; any other id that is no longer among the
                    // siblings shows as "?".
                    id == ownerConnection?.id -> ownerConnection?.name
                    else -> siblingCandidates.firstOrNull { it.id == id }?.name ?: "?"
                }
            },
        )
        rv.adapter = adapter

        findViewById<View>(R.id.btn_add_action).setOnClickListener {
            // A new action starts as PROXY with no targets and is saved at once, before the editor
            // opens, so cancelling the editor leaves an empty action in the list.
            actions += ActionWithTargets(
                ProfileAction(profileId = profileId, orderIndex = actions.size, action = ActionType.PROXY),
                emptyList(),
            )
            adapter.notifyItemInserted(actions.size - 1)
            persist()
            // The new action is always the last item at this point.
            showActionEditor(actions.size - 1)   // open editor for new action
        }
        findViewById<View>(R.id.btn_add_preset).setOnClickListener {
            categoryPicker.launch(Intent(this, CategoryPickerActivity::class.java))
        }

        // Debounced live rename — fires on every keystroke, saves 400 ms after the
        // last one.
        etName.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // load() sets the text before loaded becomes true, so the stored name is not saved
                // back.
                if (loaded) scheduleNameSave()
            }
        })

        load()
    }

    override fun onPause() {
        super.onPause()
        // The pending debounce is dropped because the current text is saved directly below.
        nameSaveJob?.cancel()
        nameSaveJob = null
        // An empty or blank name is never written, matching the rule in scheduleNameSave.
        val name = etName.text?.toString()?.trim().orEmpty()
        if (loaded && name.isNotEmpty()) {
            // NonCancellable so the write completes even if the scope is cancelled.
            lifecycleScope.launch {
                // NonCancellable lets renameProfile finish even if lifecycleScope is cancelled
                // while it runs.
                withContext(kotlinx.coroutines.NonCancellable) { renameProfile(name) }
            }
        }
    }

    /**
     * Reads the profile with its actions, the owner connection and route candidates, then fills
     * the views; it finishes the activity if the profile no longer exists.
     */
    private fun load() {
        lifecycleScope.launch {
            // The return inside run leaves only the coroutine; finish() has already been
            // requested.
            val pwa = repo.getWithActions(profileId) ?: run { finish(); return@launch }
            etName.setText(pwa.profile.name)
            profileScope = pwa.profile.scope
            ownerConnectionId = pwa.profile.ownerConnectionId
            val entries = AppDatabase.get(this@ProfileEditActivity).configDao().getAll()
            ownerConnection = ownerConnectionId?.let { oid -> entries.firstOrNull { it.id == oid } }
            // Siblings are the connectable entries, other than the owner, that use the same engine
            // as the owner; with no owner the list is empty, so only the owner route exists.
            siblingCandidates = ownerConnection?.let { owner ->
                ConfigListing.connectable(this@ProfileEditActivity, entries)
                    .map { it.entry }
                    .filter { it.id != owner.id && it.engine == owner.engine }
            } ?: emptyList()
            // The list is replaced in place rather than reassigned, because the adapter holds this
            // same instance.
            actions.clear(); actions += pwa.actions
            adapter.notifyDataSetChanged()
            // Set last, after the text and list are in place, so that setting them causes no save.
            loaded = true
        }
    }

    /** Save on every mutation; cheap, keeps UX simple.
     *  A Mutex ensures only one replaceActions runs at a time so concurrent
     *  coroutines cannot interleave delete+insert and corrupt the action list. */
    private fun persist() {
        // Before load completes the list is empty, and saving it would replace the stored actions
        // with nothing.
        if (!loaded) return
        // The snapshot is taken on the main thread, so later edits to actions cannot change what
        // this save writes. orderIndex is rewritten from the list position, e.g. after moving the
        // third action up it is stored with index 1.
        val snapshot = actions.mapIndexed { i, a ->
            a.copy(action = a.action.copy(profileId = profileId, orderIndex = i))
        }
        lifecycleScope.launch { persistMutex.withLock { repo.replaceActions(profileId, snapshot) } }
    }

    /** Debounced rename — called from the text watcher on every keystroke;
     *  actually persists 400 ms after the last. */
    private fun scheduleNameSave() {
        // Each keystroke cancels the previous timer, so only the last one in a 400 ms quiet period
        // saves.
        nameSaveJob?.cancel()
        nameSaveJob = lifecycleScope.launch {
            kotlinx.coroutines.delay(400)
            // The text is read when the timer fires, not when the key was typed, so the latest
            // name is the one written.
            val name = etName.text?.toString()?.trim().orEmpty()
            if (name.isNotEmpty()) repo.rename(profileId, name)   // empty names are never saved
        }
    }

    // ── Action editor dialog ────────────────────────────────────────────────

    private fun showActionEditor(index: Int) {
        val ax = actions[index]

        val context = this
        val form = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(16), dp(16), 0)
        }

        // Action type spinner
        form.addView(label("Тип действия"))
        // The three entries are indexed by ActionType ordinal both here and on OK, so their order
        // must match the enum declaration order.
        val actionSpinner = Spinner(context).apply {
            adapter = android.widget.ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
                arrayOf("Через прокси", "Мимо прокси", "Заблокировать"))
            setSelection(ax.action.action.ordinal)
        }
        form.addView(actionSpinner)

        // Parallel-routing route picker (PER_CONNECTION profiles + PROXY only).
        // null entry = the owner connection; otherwise a sibling id.
        val routeLabel = label("Через подключение").apply {
            (this as TextView).setPadding(0, dp(16), 0, dp(4))
        }
        // routeIds and the spinner entries share positions: position 0 is null (the owner) and
        // position i+1 is siblingCandidates[i].
        val routeIds: List<Long?> = listOf(null) + siblingCandidates.map { it.id }
        val routeNames = listOf("Основное" + (ownerConnection?.let { " (${it.name})" } ?: ""))
        val routeSpinner = Spinner(context).apply {
            adapter = android.widget.ArrayAdapter(
                context, android.R.layout.simple_spinner_dropdown_item,
                routeNames + siblingCandidates.map { it.name },
            )
            // indexOf gives -1 when the stored connection is no longer a sibling, and
            // coerceAtLeast turns that into 0, the owner route.
            val initial = routeIds.indexOf(ax.action.proxyConnectionId).coerceAtLeast(0)
            setSelection(initial)
        }
        form.addView(routeLabel)
        form.addView(routeSpinner)
        // Shows the route picker only for spinner position 0 in a PER_CONNECTION profile, and is
        // re-run whenever the action type changes.
        fun syncRouteVisibility() {
            val show = actionSpinner.selectedItemPosition == 0 &&
                profileScope == ProfileScope.PER_CONNECTION
            routeLabel.visibility = if (show) View.VISIBLE else View.GONE
            routeSpinner.visibility = if (show) View.VISIBLE else View.GONE
        }
        actionSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) = syncRouteVisibility()
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }
        syncRouteVisibility()

        // Targets list
        form.addView(label("Цели").apply {
            (this as TextView).setPadding(0, dp(16), 0, dp(4))
        })
        // A working copy of the targets; the action's own list is changed only on OK.
        val targetList = ax.targets.toMutableList()
        val targetsContainer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        form.addView(targetsContainer)
        // Rebuilds all target rows from targetList. Each click handler captures its row index, so
        // the list is re-rendered after every edit or removal to keep those indices valid.
        fun renderTargets() {
            targetsContainer.removeAllViews()
            // An empty list shows only a placeholder text row.
            if (targetList.isEmpty()) {
                targetsContainer.addView(TextView(context).apply {
                    text = "Нет целей — добавьте хотя бы одну"
                    val ty = android.util.TypedValue(); context.theme.resolveAttribute(R.attr.shimmerTextSecondary, ty, true)
                    setTextColor(ty.data); setPadding(0, dp(4), 0, dp(4))
                })
                return
            }
            for ((ti, t) in targetList.withIndex()) {
                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    setPadding(0, dp(4), 0, dp(4))
                }
                row.addView(TextView(context).apply {
                    text = describeTarget(t)
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    val ty = android.util.TypedValue(); context.theme.resolveAttribute(R.attr.shimmerTextPrimary, ty, true); setTextColor(ty.data)
                    isClickable = true; isFocusable = true
                    setOnClickListener {
                        // Replaces the target in place, so its position among the other targets is
                        // kept.
                        showTargetEditor(t) { updated -> targetList[ti] = updated; renderTargets() }
                    }
                })
                row.addView(TextView(context).apply {
                    text = "×"; textSize = 20f
                    val ty = android.util.TypedValue(); context.theme.resolveAttribute(R.attr.shimmerTextSecondary, ty, true); setTextColor(ty.data)
                    setPadding(dp(12), dp(4), dp(12), dp(4))
                    isClickable = true; isFocusable = true
                    val tya = TypedValue()
                    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tya, true)
                    setBackgroundResource(tya.resourceId)
                    // Removing shifts later targets down one index, which the re-render accounts
                    // for.
                    setOnClickListener { targetList.removeAt(ti); renderTargets() }
                })
                targetsContainer.addView(row)
            }
        }
        renderTargets()

        val addTarget = TextView(context).apply {
            text = "+ Добавить цель"
            textSize = 14f
            val ty = android.util.TypedValue(); context.theme.resolveAttribute(R.attr.shimmerAccent, ty, true); setTextColor(ty.data)
            setPadding(0, dp(12), 0, dp(8))
            isClickable = true; isFocusable = true
            setOnClickListener {
                // New targets are appended after the existing ones.
                showTargetEditor(null) { newTarget -> targetList += newTarget; renderTargets() }
            }
        }
        form.addView(addTarget)

        AlertDialog.Builder(context)
            .setTitle("Действие #${index + 1}")
            .setView(ScrollView(context).apply { addView(form) })
            .setPositiveButton("OK") { _, _ ->
                val actionType = ActionType.values()[actionSpinner.selectedItemPosition]
                // The route is stored only for PROXY actions in PER_CONNECTION profiles; otherwise
                // it is reset to null, whatever the hidden spinner shows.
                val routeTo = if (actionType == ActionType.PROXY &&
                    profileScope == ProfileScope.PER_CONNECTION
                ) routeIds[routeSpinner.selectedItemPosition] else null
                // The copy keeps the action's other fields, such as profileId and its id.
                actions[index] = ax.copy(
                    action = ax.action.copy(action = actionType, proxyConnectionId = routeTo),
                    targets = targetList.toList(),
                )
                adapter.notifyItemChanged(index); persist()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Shows a dialog for one target, either new (existing == null) or edited, and passes the built
     * ProfileTarget to onCommit on OK. Validation failures show a toast and return without calling
     * onCommit.
     */
    private fun showTargetEditor(existing: ProfileTarget?, onCommit: (ProfileTarget) -> Unit) {
        val context = this
            val form = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(16), dp(16), 0)
            }

            form.addView(label("Тип цели"))
            // Indexed by the same positions as the label array below, so the two arrays must stay
            // in the same order.
            val typeValues = arrayOf(TargetType.ALL, TargetType.SUFFIX, TargetType.FULL,
                                     TargetType.KEYWORD, TargetType.REGEX, TargetType.CIDR, TargetType.GEO)
            val typeSpinner = Spinner(context).apply {
                adapter = android.widget.ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
                    arrayOf("Все", "Поддомены", "Точное имя", "Подстрока", "Regex", "IP / CIDR", "Geo-категория"))
                // New targets default to SUFFIX.
                setSelection(typeValues.indexOf(existing?.targetType ?: TargetType.SUFFIX))
            }
            form.addView(typeSpinner)

            val labelValue = label("Значение").apply {
                (this as TextView).setPadding(0, dp(12), 0, dp(4))
            }
            // Value field; for the bundled geo source it autocompletes category names.
            val etValue = AutoCompleteTextView(context).apply {
                setSingleLine(true)
                val ty = android.util.TypedValue()
                context.theme.resolveAttribute(R.attr.shimmerTextPrimary, ty, true); setTextColor(ty.data)
                context.theme.resolveAttribute(R.attr.shimmerTextHint, ty, true); setHintTextColor(ty.data)
            }
            etValue.setText(existing?.value ?: "")
            etValue.hint = "например, example.com"
            etValue.threshold = 1   // show suggestions from the first char

            // Geo source: defines WHERE the category comes from. The online catalogue
            // is offered only when the edited target already uses it.
            val srcLabel = label("Источник geo").apply {
                (this as TextView).setPadding(0, dp(12), 0, dp(4))
            }
            // The ONLINE choice exists only when the edited target is already ONLINE, so new
            // targets can choose only BUNDLED or CUSTOM.
            val isOnlineFlavor = existing?.geoSource == GeoSource.ONLINE
            val srcLabels = if (isOnlineFlavor)
                arrayOf("Встроенный", "Свой .dat", "Онлайн-каталог") else arrayOf("Встроенный", "Свой .dat")
            val srcValues = if (isOnlineFlavor)
                arrayOf(GeoSource.BUNDLED, GeoSource.CUSTOM, GeoSource.ONLINE) else arrayOf(GeoSource.BUNDLED, GeoSource.CUSTOM)
            val sourceSpinner = Spinner(context).apply {
                adapter = android.widget.ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, srcLabels)
                // A target without a geo source, such as a non-GEO one, starts on BUNDLED at index
                // 0.
                setSelection(srcValues.indexOf(existing?.geoSource ?: GeoSource.BUNDLED))
            }

            // Geo kind: domain list (geosite) or IP list (geoip).
            val kindLabel = label("Вид").apply {
                (this as TextView).setPadding(0, dp(12), 0, dp(4))
            }
            val kindLabels = arrayOf("Домены (geosite)", "IP (geoip)")
            val kindValues = arrayOf(GeoKind.SITE, GeoKind.IP)
            val kindSpinner = Spinner(context).apply {
                adapter = android.widget.ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, kindLabels)
                setSelection(kindValues.indexOf(existing?.geoKind ?: GeoKind.SITE))
            }
            // Categories from the user's imported .dat files.
            val importedSite = CustomGeositeStore.categories(context, GeoKind.SITE)
            val importedIp = CustomGeositeStore.categories(context, GeoKind.IP)
            // Current imported list for the chosen kind and a set for fast membership checks on
            // OK; both change only when sync() sees a new kind.
            var customCats: List<String> = emptyList()
            var customCatsSet: Set<String> = emptySet()
            val customLabelView = label("Категория").apply {
                (this as TextView).setPadding(0, dp(12), 0, dp(4))
            }
            val customCategoryInput = AutoCompleteTextView(context).apply {
                setSingleLine(true)
                val ty = android.util.TypedValue()
                context.theme.resolveAttribute(R.attr.shimmerTextPrimary, ty, true); setTextColor(ty.data)
                context.theme.resolveAttribute(R.attr.shimmerTextHint, ty, true); setHintTextColor(ty.data)
            }
            customCategoryInput.hint = "имя категории из вашего .dat"
            customCategoryInput.threshold = 1
            // setText with filter off fills the field without opening the suggestion dropdown.
            if (existing?.geoSource == GeoSource.CUSTOM) customCategoryInput.setText(existing.value, false)

            val customHint = TextView(context).apply {
                text = "Импортируйте .dat в Настройках → Свой geosite"
                val ty = android.util.TypedValue(); context.theme.resolveAttribute(R.attr.shimmerTextSecondary, ty, true); setTextColor(ty.data); setPadding(0, dp(4), 0, dp(4))
            }

            // ONLINE source: catalogue source picker and category input.
            val onlineCats = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
            val onlineCatSources = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
            val pickedOnlineSource = Ref.ObjectRef<String>()
            val onlineSrcLabelView = label("Онлайн каталог").apply {
                (this as TextView).setPadding(0, dp(12), 0, dp(4))
            }
            val onlineSrcSpinner = Spinner(context)
            val onlineCatLabel = label("Категория").apply {
                (this as TextView).setPadding(0, dp(12), 0, dp(4))
            }
            val onlineCatInput = AutoCompleteTextView(context).apply {
                setSingleLine(true)
                val ty = android.util.TypedValue()
                context.theme.resolveAttribute(R.attr.shimmerTextPrimary, ty, true); setTextColor(ty.data)
                context.theme.resolveAttribute(R.attr.shimmerTextHint, ty, true); setHintTextColor(ty.data)
            }
            onlineCatInput.hint = "имя категории, например telegram"
            onlineCatInput.threshold = 1

            // Loading placeholder shown until sources + categories arrive.
            val onlineLoadingHint = TextView(context).apply {
                val ty = android.util.TypedValue(); context.theme.resolveAttribute(R.attr.shimmerTextSecondary, ty, true)
                setTextColor(ty.data)
                setPadding(0, dp(4), 0, dp(4))
                text = "Загрузка списка источников…"
            }

            // Every section is added once in a fixed order; sync() only toggles visibility.
            form.addView(srcLabel); form.addView(sourceSpinner)
            form.addView(kindLabel); form.addView(kindSpinner)
            form.addView(onlineSrcLabelView); form.addView(onlineSrcSpinner)
            form.addView(labelValue); form.addView(etValue)
            form.addView(customLabelView); form.addView(customCategoryInput)
            form.addView(customHint)
            form.addView(onlineCatLabel); form.addView(onlineCatInput)
            form.addView(onlineLoadingHint)

            // Seed the ONLINE pickers from the edited target if it names one:
            // stored value has the shape "source/category".
            val (seedSrc, seedCat) = if (existing?.geoSource == GeoSource.ONLINE) {
                val sep = existing.value.indexOf('/')
                if (sep > 0) existing.value.substring(0, sep) to existing.value.substring(sep + 1)
                else null to existing.value
            } else null to null
            val geoRepo = GeoCategoryRepository(context)

            // This listener must be set before it is wrapped below, since the wrapper calls
            // whatever listener is present at that moment.
            onlineSrcSpinner.onItemSelectedListener = ProfileEditActivityOnlineSourceListener(
                onlineCatSources, pickedOnlineSource, onlineLoadingHint, onlineCatInput, this, geoRepo, onlineCats, seedCat
            )
            // The spinner's listener loads categories for whichever source gets selected. The
            // seeded source is selected when present, else the first one.
            lifecycleScope.launch {
                loadOnlineSources(geoRepo, onlineLoadingHint, onlineCatSources, onlineSrcSpinner, context, seedSrc, pickedOnlineSource)
            }

            // Last kinds the custom / bundled autocomplete adapters were built for.
            var lastBundledKind: GeoKind? = null
            var lastCustomKind: GeoKind? = null

            // Recomputes which fields are visible, their labels and hints, and which autocomplete
            // adapters are attached, from the three spinners. It runs on every spinner change and
            // once at start.
            fun sync() {
                val type = typeValues[typeSpinner.selectedItemPosition]
                val isGeo = type == TargetType.GEO
                val geoSrc = if (isGeo) srcValues[sourceSpinner.selectedItemPosition] else null
                val geoKindSel = if (isGeo) kindValues[kindSpinner.selectedItemPosition] else null

                fun vis(v: View, on: Boolean) { v.visibility = if (on) View.VISIBLE else View.GONE }

                // The plain value field is hidden for ALL and for GEO targets from CUSTOM or
                // ONLINE sources, which have their own inputs.
                val showVal = (type != TargetType.ALL) && (!isGeo || geoSrc == GeoSource.BUNDLED)
                labelValue.visibility   = if (showVal) View.VISIBLE else View.GONE
                etValue.visibility      = if (showVal) View.VISIBLE else View.GONE
                (labelValue as TextView).text = if (isGeo && geoSrc == GeoSource.BUNDLED) "Категория" else "Значение"

                // Geo source and kind pickers are hidden for non-GEO types entirely.
                vis(srcLabel, isGeo); vis(sourceSpinner, isGeo)
                vis(kindLabel, isGeo); vis(kindSpinner, isGeo)

                // The imported list is switched only when the kind differs from the last one
                // built; switching to BUNDLED and back keeps lastCustomKind, so no rebuild happens
                // then.
                if (isGeo && geoSrc == GeoSource.CUSTOM && geoKindSel != null && lastCustomKind != geoKindSel) {
                    customCats = if (geoKindSel == GeoKind.IP) importedIp else importedSite
                    customCatsSet = customCats.toHashSet()
                    customCategoryInput.setAdapter(if (customCats.isNotEmpty()) enrichedCategoryAdapter(customCats) else null)
                    lastCustomKind = geoKindSel
                }
                val showCustom = isGeo && geoSrc == GeoSource.CUSTOM
                vis(customLabelView, showCustom)
                // With no imported categories of this kind the input is hidden and the import hint
                // is shown instead.
                vis(customCategoryInput, showCustom && customCats.isNotEmpty())
                vis(customHint, showCustom && customCats.isEmpty())
                customHint.text = if (geoKindSel == GeoKind.IP)
                    "Импортируйте geoip.dat в Настройках → Свой geoip"
                else
                    "Импортируйте geosite.dat в Настройках → Свой geosite"

                val showOnline = isGeo && geoSrc == GeoSource.ONLINE
                vis(onlineSrcLabelView, showOnline)
                vis(onlineSrcSpinner, showOnline)
                vis(onlineCatLabel, showOnline)
                vis(onlineCatInput, showOnline)
                // Loading hint visible only while sources or categories are missing.
                vis(onlineLoadingHint, showOnline && (onlineCatSources.element.isEmpty() || onlineCats.element.isEmpty()))

                etValue.hint = if (isGeo && geoSrc == GeoSource.BUNDLED) {
                    if (geoKindSel == GeoKind.IP) "код страны, например ru" else "имя категории, например telegram"
                } else "например, example.com"

                // Categories autocomplete ONLY for the bundled source (geosite/geoip).
                if (isGeo && geoSrc == GeoSource.BUNDLED && geoKindSel != null) {
                    // A null adapter means the field was cleared by a non-bundled state, so it is
                    // rebuilt even if the kind did not change.
                    if (lastBundledKind != geoKindSel || etValue.adapter == null) {
                        etValue.setAdapter(bundledCategoryAdapter(geoKindSel))
                        lastBundledKind = geoKindSel
                    }
                } else {
                    // Any other type or source gets no suggestions, and the kind is forgotten so
                    // that returning to BUNDLED rebuilds the adapter.
                    etValue.setAdapter(null)
                    lastBundledKind = null
                }
            }

            typeSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) = sync()
                override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
            }
            // Source and kind changes only need a sync, so one listener serves both spinners.
            val sourceTypeListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) = sync()
                override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
            }
            // Keep the source picker's own listener and re-sync visibility after it.
            val onlineSrcListener = onlineSrcSpinner.onItemSelectedListener
            onlineSrcSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    onlineSrcListener?.onItemSelected(p, v, pos, id)
                    sync()
                }
                override fun onNothingSelected(p: android.widget.AdapterView<*>?) {
                    onlineSrcListener?.onNothingSelected(p)
                }
            }
            sourceSpinner.onItemSelectedListener = sourceTypeListener
            kindSpinner.onItemSelectedListener = sourceTypeListener
            // Called once so the initial selection lays out the form before any listener fires.
            sync()

            AlertDialog.Builder(context).apply {
                setTitle(if (existing == null) "Новая цель" else "Цель")
                setView(ScrollView(context).apply { addView(form) })
                setPositiveButton("OK") { _, _ ->
                    val type = typeValues[typeSpinner.selectedItemPosition]
                    val isGeo = type == TargetType.GEO
                    val geoSrc = if (isGeo) srcValues[sourceSpinner.selectedItemPosition] else null
                    val geoKind = if (isGeo) kindValues[kindSpinner.selectedItemPosition] else null
                    // The stored value depends on the branch: "" for ALL, the imported category
                    // name for CUSTOM, "source/category" for ONLINE, and the trimmed text
                    // otherwise.
                    val value = when {
                        type == TargetType.ALL -> ""
                        isGeo && geoSrc == GeoSource.CUSTOM -> {
                            if (customCats.isEmpty()) {
                                val needed = if (geoKind == GeoKind.IP) "geoip.dat" else "geosite.dat"
                                Toast.makeText(
                                    context,
                                    "Сначала импортируйте $needed в настройках",
                                    Toast.LENGTH_LONG
                                ).show()
                                return@setPositiveButton
                            }
                            val v = customCategoryInput.text?.toString()?.trim().orEmpty()
                            if (v.isEmpty()) {
                                Toast.makeText(context, "Выберите категорию", Toast.LENGTH_SHORT).show()
                                return@setPositiveButton
                            }
                            // Only exact names from the imported list are accepted; trimming
                            // happens before the check.
                            if (!customCatsSet.contains(v)) {
                                Toast.makeText(
                                    context,
                                    "Категория '$v' не найдена в вашем .dat",
                                    Toast.LENGTH_LONG
                                ).show()
                                return@setPositiveButton
                            }
                            v
                        }
                        isGeo && geoSrc == GeoSource.ONLINE -> {
                            if (onlineCatSources.element.isEmpty() || onlineCats.element.isEmpty()) {
                                Toast.makeText(
                                    context,
                                    "Дождитесь загрузки категорий",
                                    Toast.LENGTH_SHORT
                                ).show()
                                return@setPositiveButton
                            }
                            // The source is taken by spinner position from the loaded source list,
                            // which is known to be non-empty here.
                            val src = onlineCatSources.element[onlineSrcSpinner.selectedItemPosition]
                            val cat = onlineCatInput.text?.toString()?.trim().orEmpty()
                            if (cat.isEmpty()) {
                                Toast.makeText(context, "Выберите категорию", Toast.LENGTH_SHORT).show()
                                return@setPositiveButton
                            }
                            if (!onlineCats.element.contains(cat)) {
                                Toast.makeText(
                                    context,
                                    "Категория '$cat' не найдена в источнике $src",
                                    Toast.LENGTH_LONG
                                ).show()
                                return@setPositiveButton
                            }
                            "$src/$cat"
                        }
                        else -> {
                            val v = etValue.text?.toString()?.trim().orEmpty()
                            // ALL never reaches this branch, so every value saved from here is
                            // non-empty.
                            if (v.isEmpty() && type != TargetType.ALL) {
                                Toast.makeText(context, "Значение не может быть пустым", Toast.LENGTH_SHORT).show(); return@setPositiveButton
                            }
                            v
                        }
                    }
                    // Keeping the existing id and actionId makes an edit replace the same target;
                    // new targets get 0 for both. Source and kind are null for non-GEO types.
                    onCommit(ProfileTarget(existing?.id ?: 0L, existing?.actionId ?: 0L, type, value, geoSrc, geoKind))
                }
                setNegativeButton("Отмена", null)
            }.show()
    }

    /**
     * Builds the one-line text shown in a target row.
     */
    private fun describeTarget(t: ProfileTarget): String = when (t.targetType) {
        TargetType.ALL     -> "ВСЕ"
        TargetType.SUFFIX  -> "Поддомены: ${t.value}"
        TargetType.FULL    -> "Точное: ${t.value}"
        TargetType.KEYWORD -> "Подстрока: ${t.value}"
        TargetType.REGEX   -> "Regex: ${t.value}"
        TargetType.CIDR    -> "IP/CIDR: ${t.value}"
        TargetType.GEO     -> {
            // Strip "source/" prefix from ONLINE values for metadata lookup
            val rawCat = t.value.substringAfterLast('/', t.value)
            val meta = CategoryMetadata.lookup(this, rawCat)
            val srcTag = when (t.geoSource) {
                GeoSource.ONLINE -> "[online] "
                GeoSource.CUSTOM -> "[свой] "
                else -> ""
            }
            val kindTag = if (t.geoKind == GeoKind.IP) "[ip] " else ""
            // With metadata the row shows icon, optional kind and source tags, the category and
            // its description; without it, a plain line with the source name and the full stored
            // value.
            if (meta != null) "${meta.icon} ${kindTag}${srcTag}$rawCat — ${meta.description}"
            else "Geo ${t.geoSource?.name?.lowercase()}${kindTag}: ${t.value}"
        }
    }

    /**
     * Small caption in the theme's secondary text colour, used for every form field title.
     */
    private fun label(text: String): View = TextView(this).apply {
        this.text = text
        textSize = 12f
        val ty = android.util.TypedValue()
        context.theme.resolveAttribute(R.attr.shimmerTextSecondary, ty, true)
        setTextColor(ty.data)
    }

    /**
     * Single-line EditText coloured from the theme's primary and hint text attributes.
     */
    private fun themedEditText(): EditText = EditText(this).apply {
        setSingleLine(true)
        val ty = android.util.TypedValue()
        context.theme.resolveAttribute(R.attr.shimmerTextPrimary, ty, true)
        setTextColor(ty.data)
        context.theme.resolveAttribute(R.attr.shimmerTextHint, ty, true)
        setHintTextColor(ty.data)
    }

    /**
     * Loads the categories of the online catalogue [src] into [onlineCategoryAuto], with [onlineHint]
     * showing the progress or the failure.
     */
    fun loadCategoriesFor(
        onlineHint: TextView,
        onlineCategoryAuto: AutoCompleteTextView,
        repo: GeoCategoryRepository,
        onlineCategories: Ref.ObjectRef<List<String>>,
        initialOnlineCategory: String?,
        pickedOnlineSource: Ref.ObjectRef<String>,
        src: String,
    ) {
        // The hint is shown and the adapter cleared at once, so the previous source's suggestions
        // are not offered while the new ones load.
        onlineHint.text = "Загрузка категорий $src…"
        onlineHint.visibility = View.VISIBLE
        onlineCategoryAuto.setAdapter(null)
        lifecycleScope.launch {
            // The package qualifier calls the top-level function; an unqualified name here would
            // resolve to this member method.
            com.drarano.loadCategoriesFor(
                repo, src, onlineHint, onlineCategories, onlineCategoryAuto, this@ProfileEditActivity,
                initialOnlineCategory, pickedOnlineSource,
            )
        }
    }

    /** Bundled category names as a categorised dropdown adapter. */
    private fun bundledCategoryAdapter(kind: GeoKind): ArrayAdapter<String> =
        enrichedCategoryAdapter(BundledGeoCategories.setFor(this, kind).toList())

    /** Category adapter showing "icon NAME — description" for categories with metadata,
     *  and plain names for unknowns. Filtering searches name, description and tags. */
    fun enrichedCategoryAdapter(availableNames: List<String>): ArrayAdapter<String> {
        // Most popular categories first, then alphabetically by raw category name
        val entries = availableNames
            .map { name ->
                val meta = CategoryMetadata.lookup(this, name)
                // Categories without metadata get popularity 0, so they sort after all popular
                // ones.
                Triple(name, meta?.popular ?: 0, meta)
            }
            .sortedWith(compareByDescending<Triple<String, Int, CategoryMetadata.Entry?>> { it.second }.thenBy { it.first })

        val displayItems = entries.map { (name, _, meta) ->
            if (meta != null) "${meta.icon} ${name.uppercase()} — ${meta.description}"
            else name
        }
        // Display items and raw names share the same order; a picked item is
        // written back into the field as its raw category name.
        val raws = entries.map { it.first }
        val descKeywords = entries.map { (_, _, meta) ->
            // Pre-lowercase the description for fast searching
            (meta?.description ?: "").lowercase()
        }
        val tags = entries.map { (_, _, meta) -> meta?.tags ?: emptyList() }
        // The adapter receives its own copy, because clear() and addAll() in publishResults change
        // that list while displayItems must stay complete for later filtering.
        val allDisplays = ArrayList(displayItems)
        return object : ArrayAdapter<String>(
            this@ProfileEditActivity, android.R.layout.simple_dropdown_item_1line, allDisplays
        ) {
            private val categoryFilter = object : Filter() {
                // Matches case-insensitively on the raw name, the description or any tag. An empty
                // query returns every item, so the full list shows again after the text is
                // cleared.
                override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                    val query = constraint?.toString()?.trim()?.lowercase().orEmpty()
                    val matches = displayItems.indices
                        .filter { i ->
                            query.isEmpty() ||
                                raws[i].lowercase().contains(query) ||
                                descKeywords[i].contains(query) ||
                                tags[i].any { it.lowercase().contains(query) }
                        }
                        .map { displayItems[it] }
                    return Filter.FilterResults().apply { values = matches; count = matches.size }
                }

                @Suppress("UNCHECKED_CAST")
                override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
                    clear()
                    // A missing or wrong-typed result shows an empty list rather than failing.
                    addAll((results?.values as? List<String>).orEmpty())
                    notifyDataSetChanged()
                }

                override fun convertResultToString(resultValue: Any?): CharSequence {
                    // Finds the picked display row among all items and returns its raw name; text
                    // not found among them is returned unchanged.
                    val i = displayItems.indexOf(resultValue)
                    return if (i >= 0) raws[i] else resultValue?.toString().orEmpty()
                }
            }

            override fun getFilter(): Filter = categoryFilter
        }
    }

    /**
     * Converts dp to pixels and truncates, e.g. 16 dp at density 2.75 gives 44 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Intent extra key carrying the id of the profile to edit; a missing value reads as 0.
     */
    companion object { const val EXTRA_PROFILE_ID = "profile_id" }
}
