/*
 * Lets the user page through all themes as live previews and store one. Each page is inflated
 * under its own theme style, and the header and apply button compare the previewed index with the
 * stored theme's index. Swipes and D-pad left/right move the pager, whose page callback updates
 * previewIdx. Applying stores the code, recreates other activities, refreshes widgets and
 * recreates this screen so both indices restart from the new theme.
 */
package com.drarano

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.drarano.db.SettingsStore
import com.drarano.widget.ShimmerWidgetProvider

class ThemePickerActivity : AppCompatActivity() {

    private lateinit var pager: ViewPager2
    private lateinit var tvName: TextView
    private lateinit var tvPos: TextView
    private lateinit var btnApply: Button

    /**
     * previewIdx is the page on screen; persistedIdx is the stored theme's index as read in
     * onCreate.
     */
    private var persistedIdx: Int = 0
    private var previewIdx: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate and setContentView so this screen's own views are inflated
        // with the saved theme.
        ThemeManager.applyToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme_picker)

        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }
        pager = findViewById(R.id.pager_themes)
        tvName = findViewById(R.id.tv_theme_name)
        tvPos = findViewById(R.id.tv_theme_pos)
        btnApply = findViewById(R.id.btn_apply_theme)

        val current = SettingsStore.theme(this)
        // A stored code missing from THEMES gives indexOfFirst -1, which takeIf turns into null
        // and then 0, so the first theme is selected.
        val startIdx = ThemeManager.THEMES.indexOfFirst { it.code == current }
            .takeIf { it >= 0 } ?: 0
        persistedIdx = startIdx
        previewIdx = startIdx

        val adapter = ThemePreviewAdapter(host = this)
        pager.adapter = adapter
        pager.setCurrentItem(previewIdx, false)

        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                previewIdx = position
                updateHeader()
            }
        })

        findViewById<TextView>(R.id.tv_theme_hint).text = if (DeviceForm.isTelevision(this))
            "Листайте темы кнопками ← → на пульте. Применяется кнопкой снизу."
        else
            "Свайпните влево/вправо чтобы посмотреть другие темы. Применяется по кнопке снизу."

        updateHeader()

        btnApply.setOnClickListener {
            val chosen = ThemeManager.THEMES[previewIdx]
            // Choosing the theme that is already stored just closes the screen without recreating
            // anything.
            if (chosen.code == SettingsStore.theme(this)) {
                finish()
                return@setOnClickListener
            }
            SettingsStore.setTheme(this, chosen.code)
            ShimmerApp.get()?.recreateAllActivities(this)
            ShimmerWidgetProvider.refreshAll(this)
            // onCreate runs again, so both indices become the new theme's index.
            recreate()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Left/right are consumed on key down even at either end, e.g. left on page 0 moves
            // nothing yet returns true; key-up events and other keys go to super.
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val target = previewIdx - 1
                    if (target in 0 until ThemeManager.THEMES.size) {
                        pager.setCurrentItem(target, true)
                    }
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val target = previewIdx + 1
                    if (target in 0 until ThemeManager.THEMES.size) {
                        pager.setCurrentItem(target, true)
                    }
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun updateHeader() {
        val theme = ThemeManager.THEMES[previewIdx]
        tvName.text = theme.label
        // Position is shown 1-based, e.g. index 2 of 5 themes reads 3 / 5.
        tvPos.text = "${previewIdx + 1} / ${ThemeManager.THEMES.size}"
        btnApply.text = if (previewIdx == persistedIdx) "Применено" else "Применить"
        btnApply.isEnabled = previewIdx != persistedIdx
    }

    private class ThemePreviewAdapter(
        private val host: AppCompatActivity
    ) : RecyclerView.Adapter<ThemePreviewAdapter.PageVH>() {

        override fun getItemCount(): Int = ThemeManager.THEMES.size

        // Each page is its own view type so it is inflated with its theme's style.
        override fun getItemViewType(position: Int): Int = position

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageVH {
            // viewType equals the position, so it indexes THEMES directly; the ContextThemeWrapper
            // makes theme attributes in the inflated layout resolve against that style.
            val styleRes = ThemeManager.THEMES[viewType].styleRes
            val wrapper = ContextThemeWrapper(host, styleRes)
            val page = LayoutInflater.from(wrapper)
                .inflate(R.layout.item_theme_preview, parent, false)
            // ViewPager2 requires every page to fill it, so the inflated params are replaced with
            // MATCH_PARENT on both axes.
            page.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            return PageVH(page)
        }

        override fun onBindViewHolder(holder: PageVH, position: Int) {
        }

        class PageVH(view: View) : RecyclerView.ViewHolder(view)
    }
}
