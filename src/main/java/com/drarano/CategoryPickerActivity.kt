/*
 * Lets the user pick map categories from the bundled set and returns the chosen ids to the calling
 * activity. The picked ids live in one HashSet that both adapters change and read, and that is
 * saved across recreation. A search string and a type filter together decide what the "Все" list
 * shows. Each change to them goes through refreshAll(), and chip colours go through
 * repaintChips(). The "Подборки" tab lists type groups, and tapping one switches back to "Все"
 * with that type as the filter. Only the Done button sets a result; Back finishes without one, so
 * the caller sees the activity default of RESULT_CANCELED.
 */
package com.drarano

import android.app.Activity
import android.content.Intent
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.drarano.db.profile.BundledGeoCategories
import com.drarano.db.profile.CategoryMetadata

/**
 * Выбор категорий.
 * Возвращает выбранные id через Intent.putExtra("picked_categories", Array<String>).
 *
 * Два таба:
 *   • "Все" — все доступные категории, с поиском
 *   • "Подборки" — группы категорий по типу. По нажатию фильтруем список
 *     по type.
 */
class CategoryPickerActivity : AppCompatActivity() {

    /**
     * Intent and saved-state keys; the picked key is reused for the result extra and for
     * onSaveInstanceState.
     */
    companion object {
        const val EXTRA_PICKED_CATEGORIES = "picked_categories"
        const val EXTRA_INITIAL_SELECTED = "initial_selected"
    }

    /**
     * Ids currently checked. A HashSet keeps ids unique, so adding an id that is already there is
     * a no-op.
     */
    private val selected = HashSet<String>()

    // Имена доступных категорий; категории, которых здесь нет, в списки не попадают.
    private val availableNames: Set<String> by lazy { BundledGeoCategories.set(this) }

    /**
     * All metadata entries, kept only when their id lowercased with Locale.ROOT is in
     * availableNames; computed once on first use.
     */
    private val all: List<CategoryMetadata.Entry> by lazy {
        CategoryMetadata.all(this).filter { it.id.lowercase(java.util.Locale.ROOT) in availableNames }
    }

    /**
     * Metadata grouped by type, with each group cut to available ids; a type whose group ends up
     * empty is dropped, so every remaining key has at least one entry.
     */
    private val byType: Map<String, List<CategoryMetadata.Entry>> by lazy {
        // Считаем только доступные категории, пустые группы отбрасываем.
        CategoryMetadata.groupedByType(this)
            .mapValues { (_, list) ->
                list.filter { it.id.lowercase(java.util.Locale.ROOT) in availableNames }
            }
            .filterValues { it.isNotEmpty() }
    }

    private lateinit var tabs: TabLayout
    private lateinit var paneAll: View
    private lateinit var rvAll: RecyclerView
    private lateinit var rvPresets: RecyclerView
    private lateinit var tvCount: TextView
    private lateinit var chipsContainer: LinearLayout
    private lateinit var etSearch: EditText

    private lateinit var allAdapter: AllAdapter
    private lateinit var presetAdapter: PresetAdapter

    // Текущий фильтр (выбранный type-chip) + строка поиска
    private var filterType: String? = null
    private var searchQuery: String = ""

    /**
     * The theme is applied before super.onCreate so the views and the theme attributes resolved in
     * repaintChips use it. Saved state wins over the initial extra, so a rotation keeps the user's
     * edits rather than resetting to the caller's list.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        ThemeManager.applyToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_picker)
        (savedInstanceState?.getStringArray(EXTRA_PICKED_CATEGORIES)
            ?: intent.getStringArrayExtra(EXTRA_INITIAL_SELECTED))?.forEach { selected.add(it) }

        paneAll        = findViewById(R.id.pane_all)
        rvAll          = findViewById(R.id.rv_all)
        rvPresets      = findViewById(R.id.rv_presets)
        tvCount        = findViewById(R.id.tv_count)
        chipsContainer = findViewById(R.id.chips_container)
        etSearch       = findViewById(R.id.et_search)
        tabs           = findViewById<TabLayout>(R.id.tabs)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_done).setOnClickListener { commitAndFinish() }

        rvAll.layoutManager = LinearLayoutManager(this)
        allAdapter = AllAdapter()
        rvAll.adapter = allAdapter

        rvPresets.layoutManager = LinearLayoutManager(this)
        presetAdapter = PresetAdapter()
        rvPresets.adapter = presetAdapter

        // Tab position 0 is "Все" and 1 is "Подборки"; the listener and the getTabAt(0) calls in
        // PresetAdapter rely on this order.
        tabs.addTab(tabs.newTab().setText("Все"))
        tabs.addTab(tabs.newTab().setText("Подборки"))
        tabs.addOnTabSelectedListener(object : com.google.android.material.tabs.TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: com.google.android.material.tabs.TabLayout.Tab) {
                val isAll = tab.position == 0
                paneAll.visibility   = if (isAll) View.VISIBLE else View.GONE
                rvPresets.visibility = if (isAll) View.GONE else View.VISIBLE
            }
            override fun onTabUnselected(tab: com.google.android.material.tabs.TabLayout.Tab) {}
            override fun onTabReselected(tab: com.google.android.material.tabs.TabLayout.Tab) {}
        })

        // Поиск обновляет список при каждом изменении текста
        etSearch.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // The query is trimmed and lowercased once here, so filterEntries compares it
            // directly; a blank entry becomes "" and turns search off.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchQuery = s?.toString()?.trim()?.lowercase(java.util.Locale.ROOT).orEmpty()
                refreshAll()
            }
        })

        // Chips must exist before the first refresh, and refreshAll must run after the adapters
        // are attached.
        buildTypeChips()
        refreshAll()
        refreshPresets()
    }

    /**
     * Saves the selection under the same key onCreate reads first.
     */
    override fun onSaveInstanceState(outState: android.os.Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArray(EXTRA_PICKED_CATEGORIES, selected.toTypedArray())
    }

    /** Один chip-row с типами категорий + "Все". */
    private fun buildTypeChips() {
        // Только те типы с которыми есть хотя бы одна доступная категория
        val types = byType.keys.toMutableList()
        // Сортируем по подписи типа
        if (types.size > 1) {
            // The same label ordering is recomputed in repaintChips, which maps child index to
            // type by it.
            types.sortBy { CategoryMetadata.typeLabel(it) }
        }
        // 8dp and 4dp turned into pixels; at density 2.0 that is 16px vertical padding, 32px
        // horizontal padding and an 8px end margin.
        val pad = (resources.displayMetrics.density * 8).toInt()
        val mr  = (resources.displayMetrics.density * 4).toInt()

        addChip(pad, mr, "Все", null)
        for (t in types) {
            // Не показываем тип с 1-2 категориями
            val cnt = byType[t]?.size ?: 0
            // Types with fewer than 3 entries get no chip but still appear as preset groups.
            if (cnt >= 3) addChip(pad, mr, CategoryMetadata.typeLabel(t), t)
        }
        repaintChips()
    }

    /**
     * Builds one clickable TextView chip. A null type means "no type filter", so the "Все" chip
     * clears filterType.
     */
    private fun addChip(pad: Int, mr: Int, label: String, type: String?) {
        val tv = TextView(this).apply {
            text = label
            textSize = 13f
            setPadding(pad * 2, pad, pad * 2, pad)
            isClickable = true
            isFocusable = true
            setBackgroundResource(android.R.drawable.btn_default_small)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = mr }
            // Setting the filter re-filters the list and recolours every chip so only the tapped
            // one is highlighted.
            setOnClickListener {
                filterType = type
                refreshAll()
                repaintChips()
            }
        }
        chipsContainer.addView(tv)
    }

    /** Перекрашиваем chips при изменении filterType (выбранный — акцентным цветом). */
    private fun repaintChips() {
        // resolveAttribute with resolveRefs true fills data with the colour value itself, not a
        // resource id.
        val accentTv = TypedValue(); theme.resolveAttribute(R.attr.shimmerAccent, accentTv, true)
        val accent = accentTv.data
        val textTv = TypedValue(); theme.resolveAttribute(R.attr.shimmerTextPrimary, textTv, true)
        val textColor = textTv.data
        val onAccentTv = TypedValue(); theme.resolveAttribute(R.attr.shimmerOnAccentText, onAccentTv, true)
        val onAccent = onAccentTv.data

        // chipsContainer — список из потомков-TextView: первый = "Все", остальные = типы
        val types = byType.filterValues { it.size >= 3 }.keys.sortedBy { CategoryMetadata.typeLabel(it) }
        // Index 0 is the "Все" chip with key null, then types with at least 3 entries sorted by
        // label, the same filter and order buildTypeChips used. With types A (5 entries) and B
        // (2), the children are [Все, A] and the keys are [null, A].
        val chipKeys: List<String?> = listOf(null) + types
        for (i in 0 until chipsContainer.childCount) {
            val tv = chipsContainer.getChildAt(i) as TextView
            val key = chipKeys[i]
            val selectedKey = key == filterType
            // An unselected chip gets colour 0, a transparent background, which replaces the
            // default drawable set in addChip.
            tv.setBackgroundColor(if (selectedKey) accent else 0)
            tv.setTextColor(if (selectedKey) onAccent else textColor)
        }
    }

    /** Пересобирает список категорий вкладки "Все" с учётом filterType + searchQuery. */
    private fun refreshAll() {
        // The counter shows the size of the filtered list, not of all entries, next to the total
        // selected count, which includes ids hidden by the filter.
        val list = filterEntries()
        allAdapter.submit(list)
        tvCount.text = "Категорий: ${list.size}    Выбрано: ${selected.size}"
    }

    private fun filterEntries(): List<CategoryMetadata.Entry> {
        val typeF = filterType
        val q    = searchQuery
        return all.asSequence()
            .filter {
                // Only the first type of an entry counts for the chip filter; an entry whose later
                // types match is excluded.
                if (typeF != null && it.types.firstOrNull() != typeF) return@filter false
                if (q.isEmpty()) return@filter true
                // Поиск по id / описанию / тегам
                if (it.id.lowercase(java.util.Locale.ROOT).contains(q)) return@filter true
                if (it.description.lowercase(java.util.Locale.ROOT).contains(q)) return@filter true
                if (it.tags.any { tag -> tag.contains(q) }) return@filter true
                false
            }
            .toList()
    }

    /**
     * Groups are ordered by entry count, largest first, and include types too small to get a chip.
     */
    private fun refreshPresets() {
        // Пресеты = группировки по type, отсортированные по числу категорий (по убыванию)
        val groups = byType.entries
            .sortedByDescending { it.value.size }
            .map { it.key to it.value }
        presetAdapter.submit(groups)
    }

    /**
     * Returns the whole selection, including ids kept from the initial extra, in no particular
     * order since it comes from a HashSet.
     */
    private fun commitAndFinish() {
        val out = Intent().apply {
            putExtra(EXTRA_PICKED_CATEGORIES, selected.toTypedArray())
        }
        setResult(Activity.RESULT_OK, out)
        finish()
    }

    // ─── Adapters ────────────────────────────────────────────────────────────

    private inner class AllAdapter : RecyclerView.Adapter<AllAdapter.VH>() {
        private val items = mutableListOf<CategoryMetadata.Entry>()
        /**
         * Replaces the contents and redraws every row; there is no diffing.
         */
        fun submit(list: List<CategoryMetadata.Entry>) {
            items.clear(); items.addAll(list); notifyDataSetChanged()
        }
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category_pick, parent, false)
            return VH(v)
        }
        override fun onBindViewHolder(holder: VH, pos: Int) {
            val m = items[pos]
            holder.icon.text = m.icon
            holder.name.text = m.id
            holder.desc.text = m.description
            // The checkbox is set from the shared set on every bind, so reused views never keep a
            // stale check.
            holder.cb.isChecked = selected.contains(m.id)
            holder.itemView.setOnClickListener {
                // Toggles membership, then reads the set back so the checkbox matches it. Only the
                // counter is refreshed, not the whole list.
                if (selected.contains(m.id)) selected.remove(m.id) else selected.add(m.id)
                holder.cb.isChecked = selected.contains(m.id)
                tvCount.text = "Категорий: ${items.size}    Выбрано: ${selected.size}"
            }
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: TextView = v.findViewById(R.id.tv_icon)
            val name: TextView = v.findViewById(R.id.tv_name)
            val desc: TextView = v.findViewById(R.id.tv_desc)
            val cb: CheckBox   = v.findViewById(R.id.cb_selected)
        }
    }

    inner class PresetAdapter : RecyclerView.Adapter<PresetAdapter.VH>() {
        private val items = mutableListOf<Pair<String, List<CategoryMetadata.Entry>>>()
        fun submit(list: List<Pair<String, List<CategoryMetadata.Entry>>>) {
            items.clear(); items.addAll(list); notifyDataSetChanged()
        }
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_preset_group, parent, false)
            return VH(v)
        }
        override fun onBindViewHolder(holder: VH, pos: Int) {
            // Each item pairs a type key with its entries, as built in refreshPresets.
            val (type, list) = items[pos]
            holder.name.text = CategoryMetadata.typeLabel(type)
            // Shows the count and up to five ids; for 7 entries this gives "7 категорий · a, b, c,
            // d, e…".
            holder.summary.text = "${list.size} категорий · ${list.take(5).joinToString(", ") { it.id }}${if (list.size > 5) "…" else ""}"
            // Кнопка добавления — добавляем все категории группы в выбор
            holder.btnAdd.setOnClickListener {
                // The set ignores ids that are already selected, and the toast reports only the
                // newly added ones.
                val added = list.count { e -> selected.add(e.id) }
                // After adding, the user is sent to "Все", and refreshAll updates the checkboxes
                // and the selected count there.
                Toast.makeText(this@CategoryPickerActivity,
                    "+${added} категорий добавлено в выбор", Toast.LENGTH_SHORT).show()
                tabs.getTabAt(0)?.select()
                refreshAll()
            }
            // Тап по строке — переход в "Все" + фильтр по типу
            holder.itemView.setOnClickListener {
                // Same effect as tapping that type's chip. A type with fewer than 3 entries has no
                // chip, so no chip is highlighted, though the list is still filtered.
                filterType = type
                tabs.getTabAt(0)?.select()
                refreshAll()
                repaintChips()
            }
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.tv_name)
            val summary: TextView = v.findViewById(R.id.tv_summary)
            val btnAdd: TextView = v.findViewById(R.id.btn_add_all)
        }
    }
}
