/*
 * Shows a live, filterable list of the core log files and of this process's logcat, and lets the
 * user clear, copy or share them. onCreate binds the views and then starts a coroutine that polls
 * once a second on the IO dispatcher. Each poll either reads the core files incrementally, from a
 * saved byte offset per file, or takes a full logcat snapshot, then hands the list to the adapter
 * on the main thread. The poller, tab switching and Clear all share the offsets and cached entries
 * under the coreLogEntries lock. Everything shown or shared first goes through DiagSanitizer
 * redaction, after its stored secrets are refreshed.
 */
package com.drarano

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drarano.db.SettingsStore
import com.drarano.engine.CoreLogFiles
import com.drarano.ui.LogAdapter
import com.drarano.ui.LogEntry
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.io.StringWriter
import java.io.Writer
import java.nio.file.NoSuchFileException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LogsActivity : AppCompatActivity() {

    private lateinit var btnTabCore: Button
    private lateinit var btnTabApp: Button
    private lateinit var rowLogLevel: View
    private lateinit var rowFilter: View
    private lateinit var spinnerLogLevel: Spinner
    private lateinit var btnReconnect: Button
    private lateinit var spinnerLevelFilter: Spinner
    private lateinit var etFilterText: EditText
    private lateinit var btnPause: Button
    private lateinit var btnClear: Button
    private lateinit var btnCopy: Button
    private lateinit var btnMenu: Button
    private lateinit var rvLogs: RecyclerView
    private lateinit var loadingContainer: View

    private lateinit var adapter: LogAdapter
    /**
     * Read by the IO poller on each tick; while true the tick skips reading but still waits its
     * second.
     */
    private var paused = false
    /**
     * Chooses which source the poller reads; set by switchTab from the main thread.
     */
    private var showingAppLogs = false

    /**
     * Index 0 means no level filter; the other labels are reduced to their first letter (D, I, W,
     * E) when passed to the adapter.
     */
    private val levelItems = listOf("Все", "Debug", "Info", "Warn", "Error")
    /**
     * Lets the first onItemSelected callback, which the spinner fires when it is first laid out
     * with the restored selection, pass without showing the reconnect button.
     */
    private var logLevelInitialized = false

    /** Byte offsets: file name -> last read position. */
    private val coreLogOffsets = mutableMapOf<String, Long>()
    /** Parsed core entries kept in memory across polls (capped). */
    private val coreLogEntries = mutableListOf<LogEntry>()
    /** True until the first load hides the loading overlay. */
    private var initialLoadInProgress = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContentView, so whatever it sets is in place when
        // the layout is inflated.
        ThemeManager.applyToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logs)

        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }

        btnTabCore = findViewById(R.id.btn_tab_core)
        btnTabApp = findViewById(R.id.btn_tab_app)
        rowLogLevel = findViewById(R.id.row_log_level)
        rowFilter = findViewById(R.id.row_filter)
        spinnerLogLevel = findViewById(R.id.spinner_log_level)
        btnReconnect = findViewById(R.id.btn_reconnect)
        spinnerLevelFilter = findViewById(R.id.spinner_level_filter)
        etFilterText = findViewById(R.id.et_filter_text)
        btnPause = findViewById(R.id.btn_pause)
        btnClear = findViewById(R.id.btn_clear)
        btnCopy = findViewById(R.id.btn_copy)
        btnMenu = findViewById(R.id.btn_menu)
        rvLogs = findViewById(R.id.rv_logs)
        loadingContainer = findViewById(R.id.logs_loading_container)

        adapter = LogAdapter()
        val layoutManager = LinearLayoutManager(this)
        // Keeps short lists pinned to the bottom, next to the newest lines.
        layoutManager.stackFromEnd = true
        rvLogs.layoutManager = layoutManager
        rvLogs.adapter = adapter

        setupLogLevelSpinner()
        setupFilterSpinner()
        setupTabs()
        setupButtons()
        // Must run after the adapter and views are bound, because the poller uses rvLogs, adapter
        // and loadingContainer on its first tick.
        startLogPolling()
    }

    private fun setupTabs() {
        btnTabCore.setOnClickListener { switchTab(false) }
        btnTabApp.setOnClickListener { switchTab(true) }
    }

    private fun switchTab(appLogs: Boolean) {
        showingAppLogs = appLogs
        // Takes the same lock as readCoreLogs, so a poll already running on IO cannot add entries
        // or offsets halfway through the reset; the next core read then starts again from each
        // file's tail window.
        synchronized(coreLogEntries) {
            coreLogOffsets.clear()
            coreLogEntries.clear()
        }
        // Switching tabs re-reads the (possibly large) log source — reopen the
        // loading overlay so the user sees a proper loading state.
        initialLoadInProgress = true
        loadingContainer.visibility = View.VISIBLE
        if (appLogs) {
            btnTabCore.backgroundTintList = ColorStateList.valueOf(ThemeManager.color(this, R.attr.shimmerDivider))
            btnTabCore.setTextColor(ThemeManager.color(this, R.attr.shimmerTextSecondary))
            btnTabApp.backgroundTintList = ColorStateList.valueOf(ThemeManager.color(this, R.attr.shimmerToolbar))
            btnTabApp.setTextColor(ThemeManager.color(this, R.attr.shimmerToolbarText))
            rowLogLevel.visibility = View.GONE
            rowFilter.visibility = View.GONE
        } else {
            btnTabCore.backgroundTintList = ColorStateList.valueOf(ThemeManager.color(this, R.attr.shimmerToolbar))
            btnTabCore.setTextColor(ThemeManager.color(this, R.attr.shimmerToolbarText))
            btnTabApp.backgroundTintList = ColorStateList.valueOf(ThemeManager.color(this, R.attr.shimmerDivider))
            btnTabApp.setTextColor(ThemeManager.color(this, R.attr.shimmerTextSecondary))
            rowLogLevel.visibility = View.VISIBLE
            rowFilter.visibility = View.VISIBLE
        }
        // Empties the list at once; the poller refills it from the newly chosen source on its next
        // tick.
        adapter.clear()
    }

    private fun setupLogLevelSpinner() {
        val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, SettingsStore.LEVEL_LABELS)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerLogLevel.adapter = spinnerAdapter

        // indexOf returns -1 for a stored level not found in LEVELS, so coerceAtLeast(0) falls
        // back to the first item.
        spinnerLogLevel.setSelection(SettingsStore.LEVELS.indexOf(SettingsStore.logLevel(this)).coerceAtLeast(0))
        spinnerLogLevel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Saves the level on every selection, including the first one; the running service
                // only sees it after a reconnect.
                SettingsStore.setLogLevel(this@LogsActivity, SettingsStore.LEVELS[position])
                if (logLevelInitialized) {
                    btnReconnect.visibility = View.VISIBLE
                }
                logLevelInitialized = true
            }
            override fun onNothingSelected(parent: AdapterView<*>) = Unit
        }
        // Hides itself on click and sends the RECONNECT action only while the service is running;
        // otherwise the saved level simply waits for the next start.
        btnReconnect.setOnClickListener {
            btnReconnect.visibility = View.GONE
            if (TunVpnService.isRunning()) {
                val intent = Intent(this, TunVpnService::class.java).apply {
                    action = "com.drarano.RECONNECT"
                }
                ContextCompat.startForegroundService(this, intent)
            }
        }
    }

    private fun setupFilterSpinner() {
        val filterAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, levelItems)
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerLevelFilter.adapter = filterAdapter

        spinnerLevelFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Example: position 3 is "Warn", giving 'W'; position 0 gives a blank char, so no
                // level is singled out.
                val level = if (position == 0) ' ' else levelItems[position][0]
                adapter.setFilter(level, etFilterText.text.toString())
            }
            override fun onNothingSelected(parent: AdapterView<*>) = Unit
        }

        etFilterText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) {
                // Reads the spinner's current position so that the text filter and the level
                // filter are always applied together.
                val pos = spinnerLevelFilter.selectedItemPosition
                val level = if (pos == 0) ' ' else levelItems[pos][0]
                adapter.setFilter(level, s.toString())
            }
        })
    }

    private fun setupButtons() {
        btnPause.setOnClickListener {
            paused = !paused
            btnPause.text = if (paused) "Продолжить" else "Пауза"
        }

        // Clears the view and the cached entries and offsets at once; in the Core tab the files
        // themselves are also deleted on IO, so the next poll will not read the old lines back.
        btnClear.setOnClickListener {
            adapter.clear()
            synchronized(coreLogEntries) {
                coreLogEntries.clear()
                coreLogOffsets.clear()
            }
            if (!showingAppLogs) {
                lifecycleScope.launch(Dispatchers.IO) {
                    listOf("xray_stderr.log", "xray_error.log", "mihomo_stderr.log",
                        "singbox.log", "libbox_stderr.log").forEach { name ->
                        runCatching { File(filesDir, name).delete() }
                    }
                }
            }
        }

        btnCopy.setOnClickListener {
            val text = adapter.getAllText()
            // An empty list copies nothing and shows no toast.
            if (text.isNotEmpty()) {
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("logs", text))
                Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show()
            }
        }

        btnMenu.setOnClickListener { view ->
            val popup = PopupMenu(this, view)
            popup.menuInflater.inflate(R.menu.menu_logs, popup.menu)
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.menu_share_core -> shareCoreLog()
                    R.id.menu_share_app -> shareAppLog()
                }
                true
            }
            popup.show()
        }
    }

    private fun startLogPolling() {
        lifecycleScope.launch(Dispatchers.IO) {
            // The loop ends when lifecycleScope is cancelled as the activity is destroyed; the
            // 1000 ms delay is a cancellation point.
            while (isActive) {
                if (!paused) {
                    val entries = if (showingAppLogs) readAppLogs() else readCoreLogs()
                    withContext(Dispatchers.Main) {
                        val lm = rvLogs.layoutManager as LinearLayoutManager
                        // Measured before the new entries are set: the list counts as "at the
                        // bottom" when the last visible row is within two of the end. Example:
                        // with 100 items, a last visible position of 98 still auto-scrolls, but 97
                        // does not.
                        val isAtBottom = adapter.itemCount == 0 ||
                            lm.findLastVisibleItemPosition() >= adapter.itemCount - 2
                        adapter.setEntries(entries)
                        if (isAtBottom && adapter.itemCount > 0) {
                            rvLogs.scrollToPosition(adapter.itemCount - 1)
                        }
                        // Only the first completed poll after onCreate or a tab switch hides the
                        // overlay; later polls leave it alone.
                        if (initialLoadInProgress) {
                            initialLoadInProgress = false
                            loadingContainer.visibility = View.GONE
                        }
                    }
                }
                delay(1000)
            }
        }
    }

    /**
     * Reads core logs incrementally: each log file is consumed from its last
     * read byte offset, so steady-state polling only parses newly appended
     * lines. The first read of a file starts from a bounded tail window.
     */
    internal fun readCoreLogs(): List<LogEntry> = synchronized(coreLogEntries) {
        // Refresh the stored secrets before redacting newly read lines.
        DiagSanitizer.refreshStoredShareSecrets(this)
        // Returns before any file is touched, so the offsets stay as they were and reading picks
        // up from there once history becomes known.
        if (!DiagSanitizer.liftedHistoryKnown()) {
            // Without known history, withhold the log content.
            return listOf(LogEntry("", 'W', "core",
                "<скрыто: данные очистки журнала недоступны>"))
        }
        // Lines that do not match the xray pattern are dropped, not shown raw.
        readIncremental("xray_error.log") { line -> parseXrayLine(line)?.let {
            coreLogEntries.add(cleaned(it)) } }
        // Files are read in a fixed order, so entries are grouped by file within each poll rather
        // than merged by time.
        readIncremental("mihomo_stderr.log") { line -> coreLogEntries.add(cleaned(parseMihomoLine(line))) }
        readIncremental("singbox.log") { line -> coreLogEntries.add(cleaned(LogEntry("", 'I', "singbox", line))) }
        readIncremental("libbox_stderr.log") { line -> coreLogEntries.add(cleaned(LogEntry("", 'I', "singbox", line))) }
        // Trims only once the list is past 10000 and then cuts it back to MAX_IN_MEMORY_ENTRIES,
        // so the list size moves between 8000 and 10000. Example: 10500 entries lose the 2500
        // oldest.
        if (coreLogEntries.size > 10000) {
            repeat(coreLogEntries.size - MAX_IN_MEMORY_ENTRIES) { coreLogEntries.removeAt(0) }
        }
        // Returns a copy, so the main thread can hand it to the adapter while later polls keep
        // changing the cached list.
        return coreLogEntries.toList()
    }

    private fun readIncremental(name: String, consume: (String) -> Unit) {
        val file = File(filesDir, name)
        if (!file.exists()) return
        val length = file.length()
        // File shrank (truncated/rotated) or first read: start at the bounded tail.
        val saved = coreLogOffsets[name]
            ?.takeIf { it <= length }
        // Example: a 1,000,000-byte file on first read starts at 1,000,000 − 262,144 = 737,856; a
        // 100,000-byte file starts at 0.
        val start = saved ?: (length - TAIL_BYTES).coerceAtLeast(0)
        // Covers "nothing new since the last poll" and an empty file; the offset is still
        // recorded, so the next poll compares against it.
        if (start >= length) {
            coreLogOffsets[name] = length
            return
        }
        try {
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(start)
                // Only a first read that starts partway through a file can land mid-line; a saved
                // offset always sits just after a line that was read in full.
                if (saved == null && start > 0) raf.readLine() // drop the partial line at the tail boundary
                while (true) {
                    // RandomAccessFile.readLine turns each byte into one char, so the chars are
                    // turned back into the same bytes with ISO-8859-1 and then decoded as UTF-8 to
                    // restore multi-byte text.
                    val line = raf.readLine()
                        ?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) } ?: break
                    if (line.isBlank()) continue
                    consume(line)
                }
                // The offset is saved only after the whole loop ends; if an exception is thrown,
                // the old offset stays.
                coreLogOffsets[name] = raf.filePointer
            }
        } catch (_: Exception) {
            // Unreadable right now — retry next poll.
        }
    }

    private fun readAppLogs(): List<LogEntry> {
        return try {
            // Each poll returns a full snapshot rather than an increment.
            val lines = dumpLogcat().lines()
            // Resolve secrets stored since the previous poll before redacting.
            DiagSanitizer.refreshStoredShareSecrets(this)
            // Secrets are refreshed after the dump, so any stored while logcat was running are
            // redacted in this same snapshot.
            lines.filter { it.isNotBlank() }.map { cleaned(parseLogcatLine(it)) }
        } catch (_: Exception) {
            // Any failure, from starting logcat to parsing, becomes this one error entry instead
            // of ending the poll loop.
            listOf(LogEntry("", 'E', "app", "Логи недоступны"))
        }
    }

    /**
     * This process's logcat: -d dumps the buffer and exits, -t limits the dump to the last 3000
     * lines, and --pid keeps only this process. The process is destroyed once its output is read.
     */
    private fun dumpLogcat(): String {
        val logcatProcess = Runtime.getRuntime().exec(
            arrayOf("logcat", "-d", "-t", "3000", "--pid=${android.os.Process.myPid()}")
        )
        return try {
            logcatProcess.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs even if reading fails, so no logcat child process is left behind.
            logcatProcess.destroy()
        }
    }

    /** Redacts known secrets from every field before display. */
    private fun cleaned(e: LogEntry): LogEntry = LogEntry(
        DiagSanitizer.redactKnownSecrets(e.time),
        e.level,
        DiagSanitizer.redactKnownSecrets(e.tag),
        DiagSanitizer.redactKnownSecrets(e.message),
    )

    /**
     * Lines that do not match keep their full text as an Info entry tagged "app".
     */
    private fun parseLogcatLine(line: String): LogEntry {
        // Format: MM-DD HH:MM:SS.mmm  PID  TID  LEVEL TAG: MESSAGE
        val match = Regex("""^\d{2}-\d{2} (\d{2}:\d{2}:\d{2})\.\d+ +\d+ +\d+ ([VDIWEF]) ([^:]+): (.*)$""")
            .find(line) ?: return LogEntry("", 'I', "app", line)

        // The groups are the seconds-precision time, the one-letter priority, the tag and the
        // message; the date and the PID/TID columns are discarded.
        val (time, lvl, tag, msg) = match.destructured
        // Fatal is shown as Error, and Verbose, like any other letter, falls back to Info.
        val level = when (lvl) {
            "D" -> 'D'
            "I" -> 'I'
            "W" -> 'W'
            "E" -> 'E'
            "F" -> 'E'
            else -> 'I'
        }
        return LogEntry(time, level, tag.trim(), msg)
    }

    private fun parseXrayLine(line: String): LogEntry? {
        // 2024/01/01 12:00:00.000000 [Warning] message
        val match = Regex("""^\d{4}/\d{2}/\d{2} (\d{2}:\d{2}:\d{2})(?:\.\d+)? \[(\w+)] (.*)$""")
            .find(line) ?: return null
        val (time, lvl, msg) = match.destructured
        // Matched case-insensitively; unknown names in brackets become Info.
        val level = when (lvl.lowercase()) {
            "debug" -> 'D'
            "warning" -> 'W'
            "error" -> 'E'
            "info" -> 'I'
            else -> 'I'
        }
        return LogEntry(time, level, "xray", msg)
    }

    private fun parseMihomoLine(line: String): LogEntry {
        // time="...T12:00:00.000..." level=info msg="..."
        val timeMatch = Regex("""time="[^T]*T(\d{2}:\d{2}:\d{2})""").find(line)
        // Checked as plain substrings in this order, so "level=warning" also counts as Warn.
        val level = when {
            line.contains("level=debug") -> 'D'
            line.contains("level=warn") -> 'W'
            line.contains("level=error") -> 'E'
            else -> 'I'
        }
        // Takes the text up to the first double quote; when there is no msg field, the whole raw
        // line becomes the message.
        val msgMatch = Regex("""msg="([^"]*)"""").find(line)
        return LogEntry(
            timeMatch?.groupValues?.getOrNull(1) ?: "",
            level,
            "mihomo",
            msgMatch?.groupValues?.getOrNull(1) ?: line
        )
    }

    private fun shareCoreLog() {
        lifecycleScope.launch(Dispatchers.IO) {
            val logFile = File(cacheDir, "core_logs.txt")
            runCatching {
                logFile.bufferedWriter().use { writeCoreLogsExport(it) }
            }.onFailure { runCatching { logFile.writeText("Логи недоступны") } }
            shareFile(logFile, "Поделиться логами ядра")
        }
    }

    /** Streams every core log, redacted, straight into [out]. */
    internal fun writeCoreLogsExport(out: Writer) {
        DiagSanitizer.refreshStoredShareSecrets(this)
        // Hold the core log files exclusively while exporting them.
        CoreLogFiles.exclusive {
            val sources = ArrayList<Pair<String, DiagSanitizer.LiveSource>>()
            try {
                for (name in listOf(
                    "xray_error.log", "mihomo_stderr.log", "singbox.log", "libbox_stderr.log"
                )) {
                    val source = try {
                        DiagSanitizer.openLiveSource(File(filesDir, name))
                    } catch (_: FileNotFoundException) {
                        continue
                    } catch (_: NoSuchFileException) {
                        continue
                    }
                    sources.add(name to source)
                }
                val snapshot = DiagSanitizer.needleSnapshot()
                for ((name, source) in sources) {
                    out.write("=== $name ===\n")
                    DiagSanitizer.redactKnownSecretsStream(source.reader(), out, snapshot)
                    out.write("\n")
                }
            } finally {
                // Closes every opened source even if a later open or write throws; close errors
                // are ignored so the others still close.
                for ((_, source) in sources) runCatching { source.close() }
            }
        }
    }

    /** Redacted core-log export as a string. */
    @Suppress("unused")
    internal fun coreLogsExportText(): String {
        // Builds the whole export in memory, unlike the streamed file path used for sharing.
        val sw = StringWriter()
        writeCoreLogsExport(sw)
        return sw.toString()
    }

    private fun shareAppLog() {
        lifecycleScope.launch(Dispatchers.IO) {
            val logFile = File(cacheDir, "app_logs.txt")
            runCatching {
                val text = dumpLogcat()
                // A blank dump is written as the placeholder; otherwise the text is redacted as
                // one string, not parsed into entries.
                logFile.writeText(
                    if (text.isBlank()) "Логи недоступны"
                    else DiagSanitizer.redactShareSecrets(this@LogsActivity, text)
                )
            }.onFailure { logFile.writeText("Логи недоступны") }
            shareFile(logFile, "Поделиться логами приложения")
        }
    }

    /**
     * Called from IO coroutines; the chooser must be started on the main thread, hence the switch.
     */
    private suspend fun shareFile(file: File, chooserTitle: String) {
        // The authority "$packageName.provider" has to match the FileProvider declared for this
        // app, and the file must lie in a path that provider exposes, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            this, "$packageName.provider", file
        )
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        withContext(Dispatchers.Main) {
            startActivity(Intent.createChooser(intent, chooserTitle))
        }
    }

    companion object {
        /** Bytes read from the end of a log file on first open. */
        private const val TAIL_BYTES = 256 * 1024L
        /** Parsed core entries kept after trimming (oldest dropped). */
        private const val MAX_IN_MEMORY_ENTRIES = 8000
    }
}
