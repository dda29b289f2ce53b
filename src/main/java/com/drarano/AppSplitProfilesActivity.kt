/*
 * Lists the app-split profiles from AppSplitProfileRepository in a RecyclerView and lets the user
 * create, open, rename, duplicate, delete or make a profile the default. onCreate builds the
 * repository from the shared AppDatabase, then collects observeAll() in lifecycleScope. The list
 * on screen comes only from that flow, so the write actions just call the repository and never
 * edit the adapter themselves. Name entry for create and rename goes through promptName, which
 * hands on only trimmed, non-empty text.
 */
package com.drarano

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.drarano.db.AppDatabase
import com.drarano.db.appsplit.AppSplitProfile
import com.drarano.db.appsplit.AppSplitProfileRepository
import com.drarano.guide.GuideTopic

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Список app-split профилей и кнопка создания. Тап по профилю →
 * BypassAppsActivity в режиме редактора. Контекст-меню — Назначить по
 * умолчанию / Переименовать / Дублировать / Удалить.
 */
class AppSplitProfilesActivity : AppCompatActivity() {

    private lateinit var btnCreate: TextView
    private lateinit var repo: AppSplitProfileRepository
    private lateinit var rv: RecyclerView

    /**
     * Built at field initialisation, before onCreate. The lambdas only call openEditor and
     * showContextMenu when the adapter invokes them, which happens after the views exist.
     */
    private val adapter = AppSplitProfileAdapter(
        { openEditor(it.id) },
        { showContextMenu(it) },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContentView, so whatever it applies to the activity
        // is in place before the layout is inflated.
        ThemeManager.applyToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_split_profiles)

        val db = AppDatabase.get(this)
        repo = AppSplitProfileRepository(db, db.appSplitProfileDao())

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_guide).setOnClickListener {
            GuideActivity.start(this, GuideTopic.APP_SPLIT)
        }

        rv = findViewById(R.id.rv_profiles)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        btnCreate = findViewById(R.id.btn_create)
        // The create callback runs only after promptName has accepted a name. It awaits
        // repo.create, then opens the editor with the returned profile's id.
        btnCreate.setOnClickListener { promptName("Новый профиль") { name ->
            lifecycleScope.launch {
                val p = repo.create(name)
                openEditor(p.id)
            }
        } }

        // Пустой-стейт; клик ведёт на инструкцию.
        val emptyGuide = findViewById<View>(R.id.empty_guide)
        emptyGuide.setOnClickListener {
            GuideActivity.start(this, GuideTopic.APP_SPLIT)
        }

        lifecycleScope.launch {
            // Each emitted list replaces the adapter's contents and toggles the empty-state guide.
            // The guide is visible only when the list is empty.
            repo.observeAll().collectLatest { list ->
                adapter.submit(list)
                emptyGuide.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Passes the profile id to BypassAppsActivity under the extra key "app_split_profile_id".
     */
    private fun openEditor(profileId: Long) {
        startActivity(
            Intent(this, BypassAppsActivity::class.java)
                .putExtra("app_split_profile_id", profileId)
        )
    }

    private fun promptName(title: String, prefill: String = "", then: (String) -> Unit) {
        val input = EditText(this).apply {
            hint = "Имя профиля"
            setSingleLine(true)
            setText(prefill)
            // One TypedValue is reused for both lookups. Each tv.data is read right after its own
            // resolveAttribute, before the next call overwrites it.
            val tv = TypedValue()
            context.theme.resolveAttribute(R.attr.shimmerTextPrimary, tv, true)
            setTextColor(tv.data)
            context.theme.resolveAttribute(R.attr.shimmerTextHint, tv, true)
            setHintTextColor(tv.data)
        }
        // Converts 16 dp to pixels; for example, a density of 2.75 gives 44 px. The bottom padding
        // is left at 0.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(container)
            .setPositiveButton("OK") { _, _ ->
                val v = input.text.toString().trim()
                // Input of only spaces trims to "", so a toast is shown and `then` never runs; the
                // dialog still closes.
                if (v.isNotEmpty()) then(v)
                else Toast.makeText(this, "Имя не может быть пустым", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun showContextMenu(p: AppSplitProfile) {
        // The list is built per profile, so indexes shift: a default profile gets only three
        // items. Dispatch below therefore matches on the label text, which must stay identical
        // here and in the when branches.
        val items = buildList {
            if (!p.isDefault) add("Назначить по умолчанию")
            add("Переименовать")
            add("Дублировать")
            add("Удалить")
        }
        AlertDialog.Builder(this)
            .setTitle(p.name)
            .setItems(items.toTypedArray()) { _, idx ->
                when (items[idx]) {
                    "Назначить по умолчанию" -> lifecycleScope.launch { repo.setDefault(p.id) }
                    "Переименовать" -> promptName("Переименовать", p.name) { newName ->
                        lifecycleScope.launch { repo.rename(p.id, newName) }
                    }
                    "Дублировать" -> lifecycleScope.launch { repo.duplicate(p.id) }
                    "Удалить" -> AlertDialog.Builder(this)
                        .setMessage("Удалить «${p.name}»?")
                        .setPositiveButton("Удалить") { _, _ ->
                            lifecycleScope.launch { repo.delete(p.id) }
                        }
                        .setNegativeButton("Отмена", null)
                        .show()
                }
            }
            .show()
    }
}
