/*
 * Shows profiles in a list split by two tabs, general and per-connection, and keeps that list in
 * sync by collecting the repository flow that matches the selected tab. Each tab change cancels
 * the running collection and starts a new one, so only one flow feeds the adapter at a time. A tap
 * opens the editor activity with the profile id. A long tap shows a menu whose actions launch
 * suspend repository calls and leave the redraw to the flow. New profiles can be made only on the
 * general tab: a name dialog, then a repository insert, then the editor.
 */
package com.drarano

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.drarano.db.AppDatabase
import com.drarano.db.profile.Profile
import com.drarano.db.profile.ProfileRepository
import com.drarano.db.profile.ProfileScope
import com.drarano.guide.GuideTopic
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Экран профилей.
 *
 * Реактивно слушает `Room` через `Flow`: любое создание/редактирование/удаление
 * профиля немедленно перерисовывает список — без ручного рефреша.
 */
class ProfilesActivity : AppCompatActivity() {

    private lateinit var repo: ProfileRepository
    private lateinit var tabs: TabLayout
    private lateinit var rv: RecyclerView

    /**
     * Created with the activity. Its callbacks call back into this activity's methods, so they act
     * only while the activity is alive.
     */
    val adapter = ProfileAdapter(
        onClick = { openEditor(it.id) },
        onLongClick = { p -> showContextMenu(p) },
    )

    /**
     * Starts as COMMON to match the first tab, which is the one selected when tabs are added.
     */
    var currentScope: ProfileScope = ProfileScope.COMMON
    /**
     * Holds the running flow collection, so that a tab switch can cancel it before starting
     * another.
     */
    private var collectJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // picks it up.
        ThemeManager.applyToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profiles)
        val db = AppDatabase.get(this)
        repo = ProfileRepository(db, db.profileDao())

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_guide).setOnClickListener { GuideActivity.start(this, GuideTopic.SITE_SPLIT) }
        findViewById<View>(R.id.empty_guide).setOnClickListener {
            GuideActivity.start(this, GuideTopic.SITE_SPLIT)
        }

        rv = findViewById(R.id.rv_profiles)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        tabs = findViewById(R.id.tabs)
        tabs.addTab(tabs.newTab().setText("Общие"))
        tabs.addTab(tabs.newTab().setText("Для соединения"))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Position 0 maps to COMMON and any other position maps to PER_CONNECTION.
                currentScope = if (tab.position == 0) ProfileScope.COMMON else ProfileScope.PER_CONNECTION
                refreshSubscription()
            }
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })

        findViewById<TextView>(R.id.btn_create).setOnClickListener {
            // On the per-connection tab the button only shows a hint toast and never opens the
            // name dialog.
            if (currentScope == ProfileScope.PER_CONNECTION) {
                // Профиль для соединения отсюда не создаётся — только подсказка.
                Toast.makeText(this,
                    "Создание профиля для соединения — через долгий тап по соединению на главном экране",
                    Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            promptName { name ->
                lifecycleScope.launch {
                    // The profile is inserted with no actions. The id returned by the repository
                    // is what the editor receives.
                    val created = repo.createWithActions(
                        Profile(name = name, scope = ProfileScope.COMMON), emptyList())
                    openEditor(created.profile.id)
                }
            }
        }

        // The listener is added after the tabs already exist, so the initial selection does not
        // trigger it. This call starts the first subscription, for COMMON.
        refreshSubscription()
    }

    private fun refreshSubscription() {
        // Without cancelling first, the old tab's flow would keep pushing its list into the shared
        // adapter alongside the new one.
        collectJob?.cancel()
        val flow = when (currentScope) {
            ProfileScope.COMMON -> repo.observeCommon()
            ProfileScope.PER_CONNECTION -> repo.observeForConnections()
        }
        collectJob = lifecycleScope.launch {
            // The scope passed to the adapter is read when each list arrives, so it matches the
            // tab that started this collection.
            flow.collectLatest { list ->
                adapter.submit(list, currentScope)
                // The guide placeholder appears only when the current tab has no profiles.
                findViewById<View>(R.id.empty_guide).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    fun openEditor(profileId: Long) {
        // The editor reads the id under the "profile_id" extra key.
        startActivity(Intent(this, ProfileEditActivity::class.java)
            .putExtra("profile_id", profileId))
    }

    private fun promptName(then: (String) -> Unit) {
        val input = EditText(this).apply {
            hint = "Имя профиля"
            setSingleLine(true)
            val colorAttr = android.util.TypedValue()
            // One TypedValue is reused for both attributes. Each color is read right after its
            // resolve, before the next resolve overwrites it.
            context.theme.resolveAttribute(com.drarano.R.attr.shimmerTextPrimary, colorAttr, true)
            setTextColor(colorAttr.data)
            context.theme.resolveAttribute(com.drarano.R.attr.shimmerTextHint, colorAttr, true)
            setHintTextColor(colorAttr.data)
        }
        // Converts 16 dp to pixels. For example, a density of 2.625 gives 42 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val dialogContainer = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle("Новый профиль")
            .setView(dialogContainer)
            .setPositiveButton("Создать") { _, _ ->
                val name = input.text.toString().trim()
                // The text is trimmed, so an input of only spaces counts as empty: it shows a
                // toast and the callback is not run.
                if (name.isNotEmpty()) then(name) else Toast.makeText(this, "Имя не может быть пустым", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun showContextMenu(profile: Profile) {
        val isCommon = profile.scope == ProfileScope.COMMON
        val actions = buildList {
            // The set-default action is offered only for a general profile that is not already the
            // default, so the menu has either three or four items.
            if (isCommon && !profile.isDefault) add("Назначить по умолчанию")
            add("Переименовать")
            add("Дублировать")
            add("Удалить")
        }
        // Items are matched by label, not by index, because the index shifts when the first item
        // is missing. For a default profile, which = 0 is rename. Delete asks for a second
        // confirmation before calling the repository.
        AlertDialog.Builder(this)
            .setTitle(profile.name)
            .setItems(actions.toTypedArray()) { _, which ->
                when (actions[which]) {
                    "Назначить по умолчанию" -> lifecycleScope.launch { repo.setDefault(profile.id) }
                    "Переименовать" -> promptName { newName ->
                        lifecycleScope.launch { repo.rename(profile.id, newName) }
                    }
                    "Дублировать" -> lifecycleScope.launch { repo.duplicate(profile.id) }
                    "Удалить" -> AlertDialog.Builder(this)
                        .setMessage("Удалить «${profile.name}»?")
                        .setPositiveButton("Удалить") { _, _ ->
                            lifecycleScope.launch { repo.delete(profile.id) }
                        }
                        .setNegativeButton("Отмена", null)
                        .show()
                }
            }
            .show()
    }
}
