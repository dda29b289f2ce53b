/*
 * Shows a step-by-step guide for the topic named in the launching intent, one page per step in a
 * ViewPager2 fed by the inner adapter. onCreate resolves the topic and its steps and closes the
 * screen when either is missing. It then wires the pager, the dot row and the back/next buttons,
 * whose state syncChrome keeps in line with the selected page. While the activity is resumed and
 * any step has a live provider, a status broadcast receiver is registered. refreshLive then
 * resolves every provider on the IO dispatcher, stores the results in live and rebinds all pages.
 */
package com.drarano

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.drarano.guide.GuideStep
import com.drarano.guide.GuideTopic
import com.drarano.guide.Guides
import com.drarano.guide.LiveContent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pager-based "how does this work?" guide. The caller passes a
 * [GuideTopic] in the intent and this activity renders the matching
 * [Guides.steps] — illustration + headline + body (+ optional live value, + one
 * optional action button), one page at a time, dot indicator + back/next.
 */
class GuideActivity : AppCompatActivity() {

    private lateinit var pager: ViewPager2
    private lateinit var btnBack: Button
    private lateinit var btnNext: Button
    private lateinit var dots: LinearLayout
    private lateinit var counter: TextView

    private lateinit var steps: List<GuideStep>

    /** Per-step live values, populated asynchronously after open (see
     *  [refreshLive]). Index aligns with [steps]; null entry = step has no live
     *  provider or its provider returned nothing. */
    private var live: List<LiveContent?>? = null
    /**
     * Each refreshLive pass takes the next number. A pass stores its results only if that number
     * is still current, so an older pass that finishes late cannot overwrite newer values.
     */
    private var liveGeneration = 0L

    /**
     * Keeps onResume from registering the receiver twice and lets onPause unregister only what was
     * registered.
     */
    private var statusRegistered = false

    /** Re-resolves every live-carrying step when a status broadcast arrives. */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshLive()
        }
    }

    private var liveJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.applyToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)

        // start() stores the enum name. valueOf throws on an unknown name, and runCatching turns
        // that into null, so a missing or unknown topic closes the screen.
        val topic = intent.getStringExtra(EXTRA_TOPIC)?.let {
            runCatching { GuideTopic.valueOf(it) }.getOrNull()
        }
        if (topic == null) { finish(); return }
        steps = Guides.steps(this, topic)
        if (steps.isEmpty()) { finish(); return }

        findViewById<TextView>(R.id.guide_title).text = Guides.title(this, topic)
        findViewById<TextView>(R.id.guide_close).setOnClickListener { finish() }

        pager = findViewById(R.id.guide_pager)
        btnBack = findViewById(R.id.guide_btn_back)
        btnNext = findViewById(R.id.guide_btn_next)
        dots = findViewById(R.id.guide_dots)
        counter = findViewById(R.id.guide_counter)

        adapter = StepAdapter()
        pager.adapter = adapter
        buildDots()

        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = syncChrome(position)
        })
        btnBack.setOnClickListener { if (pager.currentItem > 0) pager.currentItem -= 1 }
        btnNext.setOnClickListener {
            // finish() only on the final page.
            if (pager.currentItem < steps.lastIndex) pager.currentItem += 1 else finish()
        }

        // Sets counter, back button and next label for the first page before any page change
        // happens.
        syncChrome(0)
    }

    override fun onResume() {
        super.onResume()
        // Guards the case where onCreate finished before steps was assigned. Screens whose steps
        // have no live provider skip both the receiver and the refresh.
        if (::steps.isInitialized && steps.any { it.live != null }) {
            if (!statusRegistered) {
                ContextCompat.registerReceiver(this, statusReceiver,
                    IntentFilter("com.drarano.STATUS"),
                    ContextCompat.RECEIVER_NOT_EXPORTED)
                statusRegistered = true
            }
            // Runs on every resume, so values changed while the screen was paused are picked up.
            refreshLive()
        }
    }

    override fun onPause() {
        if (statusRegistered) {
            // runCatching absorbs the exception unregisterReceiver throws for a receiver that is
            // not registered.
            runCatching { unregisterReceiver(statusReceiver) }
            statusRegistered = false
        }
        super.onPause()
    }

    private fun refreshLive() {
        // If broadcasts arrive quickly, pass 1 is cancelled and pass 2 starts. Should pass 1 still
        // return, its generation 1 no longer matches 2 and its results are dropped.
        val gen = ++liveGeneration
        // Live providers run on IO; a newer pass supersedes the previous one.
        liveJob?.cancel()
        liveJob = lifecycleScope.launch {
            val resolved = withContext(Dispatchers.IO) {
                // Providers run in step order, so index i of the result belongs to step i. Steps
                // without a provider yield null.
                steps.map { it.live?.invoke() }
            }
            if (gen != liveGeneration) return@launch
            live = resolved
            // Rebinds every page, because any step's value may have changed.
            adapter.notifyDataSetChanged()
        }
    }

    private fun syncChrome(position: Int) {
        // The counter is 1-based: position 2 in a 5-step guide is formatted with 3 and 5.
        counter.text = getString(R.string.guide_step_counter, position + 1, steps.size)
        // INVISIBLE keeps the button's layout space, unlike GONE, so the other controls stay in
        // place on the first page.
        btnBack.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
        btnNext.text = getString(if (position == steps.lastIndex) R.string.guide_done else R.string.guide_next)
        // buildDots adds one dot per step, so child i is the dot for page i.
        repeat(dots.childCount) { i ->
            dots.getChildAt(i).background = dot(i == position)
        }
    }

    private fun buildDots() {
        dots.removeAllViews()
        // dp converts to pixels: 8 dp at density 2.0 gives 16 px.
        val size = dp(8); val gap = dp(4)
        steps.indices.forEach { i ->
            val dot = View(this)
            dot.layoutParams = LinearLayout.LayoutParams(size, size).apply {
                // Spacing goes only between dots, not before the first one.
                if (i != 0) marginStart = gap
            }
            dot.background = dot(i == 0)
            dots.addView(dot)
        }
    }

    /**
     * A new drawable is built on each call, so no two dots share one instance.
     */
    private fun dot(active: Boolean) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(ThemeManager.color(this@GuideActivity,
            if (active) R.attr.shimmerAccent else R.attr.shimmerDivider))
    }

    /**
     * toInt truncates: 3 dp at density 1.5 is 4.5, which becomes 4 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun copyToClipboard(text: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("shimmer-proxy", text))
        Toast.makeText(this, R.string.guide_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Assigned in onCreate. refreshLive and the receiver call through it only after that.
     */
    private lateinit var adapter: StepAdapter

    private inner class StepAdapter : RecyclerView.Adapter<StepAdapter.VH>() {
        inner class VH(val root: View) : RecyclerView.ViewHolder(root)

        /**
         * attachToRoot is false because the RecyclerView inside the pager attaches the view
         * itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_guide_step, parent, false))

        override fun getItemCount(): Int = steps.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val step = steps[position]

            holder.root.findViewById<ImageView>(R.id.guide_illustration)
                .setImageResource(step.illustration)
            holder.root.findViewById<TextView>(R.id.guide_step_title).text = step.title

            // live is null until the first pass finishes, and getOrNull also covers a list that
            // does not reach this position.
            val content = live?.getOrNull(position)
            holder.root.findViewById<TextView>(R.id.guide_step_body).text =
                if (content?.note != null) "${step.body}\n\n${content.note}" else step.body

            // The branch order matters. For a live step still awaiting results, the first branch
            // hides the row. A resolved value shows with a copy button. A resolved entry without a
            // value shows the placeholder. Steps without a provider never show the row.
            val valueRow = holder.root.findViewById<LinearLayout>(R.id.guide_value_row)
            val value = content?.value
            when {
                // Step needs a live value but none has been resolved for it —
                // render no row rather than a guessed value.
                step.live != null && content == null -> valueRow.visibility = View.GONE
                value != null -> {
                    valueRow.visibility = View.VISIBLE
                    holder.root.findViewById<TextView>(R.id.guide_value_text).text = value
                    // Holders are recycled, so visibility is set again on every bind. The listener
                    // captures this bind's value.
                    holder.root.findViewById<Button>(R.id.guide_value_copy).apply {
                        visibility = View.VISIBLE
                        setOnClickListener { copyToClipboard(value) }
                    }
                }
                step.live != null -> {
                    // Live step without a value — placeholder, no copy button.
                    valueRow.visibility = View.VISIBLE
                    holder.root.findViewById<TextView>(R.id.guide_value_text).text =
                        getString(R.string.guide_proxy_addr_placeholder)
                    // A placeholder is not copyable, so the button is hidden. Without this, a
                    // recycled holder could keep a listener from an earlier step.
                    holder.root.findViewById<Button>(R.id.guide_value_copy).visibility = View.GONE
                }
                else -> valueRow.visibility = View.GONE
            }

            // The button is shown or hidden explicitly on every bind, so a recycled holder never
            // keeps the action of another step.
            val actionBtn = holder.root.findViewById<Button>(R.id.guide_step_action)
            val action = step.action
            if (action != null) {
                actionBtn.visibility = View.VISIBLE
                actionBtn.text = action.label
                actionBtn.setOnClickListener { action.run(this@GuideActivity) }
            } else {
                actionBtn.visibility = View.GONE
            }
        }
    }

    companion object {
        private const val EXTRA_TOPIC = "guide_topic"

        /**
         * Passes the enum name, which onCreate maps back with valueOf.
         */
        fun start(ctx: Context, topic: GuideTopic) {
            ctx.startActivity(Intent(ctx, GuideActivity::class.java)
                .putExtra(EXTRA_TOPIC, topic.name))
        }
    }
}
