package com.drarano.db

import android.content.Context
import android.os.Build
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import androidx.annotation.VisibleForTesting
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.StandardCopyOption
import java.util.Locale
import org.json.JSONArray

/**
 * Append-only history of lifted share secrets, stored as a JSON array in its own
 * file rather than in [SettingsStore]. A pre-existing [SettingsStore] set is
 * folded in by [load] and moved over by [migrateLegacy].
 */
object LiftedSecretsHistory {
    const val FILE_NAME = "lifted_share_secrets.json"
    private const val TMP_SUFFIX = ".tmp"

    /** Result of reading the history. */
    sealed interface Load {
        class Values(val values: Set<String>) : Load

        /** The history could not be read; [cause] is the exception's simple name. */
        class Failed(val cause: String) : Load
    }

    /**
     * The change did not persist: not in the main process, unreadable history,
     * or a write that did not land.
     */
    class StoreFailure(message: String) : IOException(message)

    /** Only the main process may modify the history. */
    @Throws(StoreFailure::class)
    private fun requireMainProcess(ctx: Context) {
        val kind = AppProcess.kind(ctx)
        if (kind != AppProcess.Kind.MAIN) {
            throw StoreFailure("process " + kind.name.lowercase(Locale.ROOT))
        }
    }

    /** Reads the persisted history together with the legacy [SettingsStore] set. */
    fun load(ctx: Context): Load =
        when (val disk = readFile(ctx)) {
            is Load.Failed -> disk
            is Load.Values ->
                runCatching { SettingsStore.legacyLiftedShareSecrets(ctx) }
                    .fold(
                        onSuccess = { legacy -> Load.Values(disk.values + legacy) },
                        onFailure = { Load.Failed(it.javaClass.simpleName) },
                    )
        }

    /** Reads only the file, without the legacy set; a missing file is an empty history. */
    private fun readFile(ctx: Context): Load {
        val f = file(ctx)
        return try {
            // A missing file is an empty history; any other open or read error goes to the catch.
            val bytes = openIfPresent(f)?.use { it.readBytes() } ?: return Load.Values(emptySet())
            JSONArray(bytes.toString(Charsets.UTF_8)).let { arr ->
                Load.Values(buildSet { for (i in 0 until arr.length()) add(arr.getString(i)) })
            }
        } catch (e: Exception) {
            // Malformed JSON also lands here, so add refuses to write rather than replacing an
            // unreadable file with a partial set.
            Load.Failed(e.javaClass.simpleName)
        }
    }

    /** Test hook that replaces opening the history file. */
    @VisibleForTesting
    @Volatile
    var openForTest: ((File) -> InputStream)? = null

    /** Test hook invoked right before a changed history is written. */
    @VisibleForTesting
    @Volatile
    var writeObserverForTest: (() -> Unit)? = null

    /** Opens [f], or returns null when it does not exist. */
    private fun openIfPresent(f: File): InputStream? {
        openForTest?.let { return it(f) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return try {
                Files.newInputStream(f.toPath())
            } catch (_: NoSuchFileException) {
                null
            }
        }
        // Below API 26, stat first so ENOENT means an empty history while any other errno becomes
        // a failure.
        try {
            Os.stat(f.path)
        } catch (e: ErrnoException) {
            if (e.errno == OsConstants.ENOENT) return null
            throw IOException("stat errno ${e.errno}")
        }
        // A file removed after the stat throws here and is reported as Failed.
        return FileInputStream(f)
    }

    /**
     * Unions the non-empty [values] into the history; an unchanged set leaves the
     * file untouched.
     *
     * @throws StoreFailure the change did not persist (not in the main process,
     *   unreadable history, or a write that did not land).
     */
    @Synchronized
    @Throws(StoreFailure::class)
    fun add(ctx: Context, values: Collection<String>) {
        // Checked before reading, so only the main process ever writes the file.
        requireMainProcess(ctx)
        when (val disk = readFile(ctx)) {
            is Load.Failed -> throw StoreFailure("read ${disk.cause}")
            is Load.Values -> {
                // merged is a superset of disk.values, so equal sizes mean nothing new, e.g. only
                // empty strings or known values.
                val merged = disk.values + values.filterTo(mutableSetOf()) { it.isNotEmpty() }
                if (merged.size == disk.values.size) return
                writeObserverForTest?.invoke()
                write(ctx, merged)
            }
        }
    }

    /**
     * Folds a pre-existing [SettingsStore] set into the file history, then removes
     * the legacy entry.
     *
     * @throws StoreFailure the legacy entry was not moved.
     */
    @Throws(StoreFailure::class)
    fun migrateLegacy(ctx: Context) {
        requireMainProcess(ctx)
        val legacy = SettingsStore.legacyLiftedShareSecrets(ctx)
        if (legacy.isEmpty()) return
        // The legacy entry is removed only after add returns; if add throws it stays, and load
        // still unions it.
        add(ctx, legacy)
        SettingsStore.removeLegacyLiftedShareSecrets(ctx)
    }

    /** Writes to a temporary file, syncs it, then moves it over the history file. */
    private fun write(ctx: Context, values: Set<String>) {
        val f = file(ctx)
        // Fixed temp name; @Synchronized keeps writers in this process from using it at the same
        // time.
        val tmp = File(f.parentFile, "$FILE_NAME$TMP_SUFFIX")
        try {
            FileOutputStream(tmp).use { out ->
                out.write(JSONArray(values.toList()).toString().toByteArray(Charsets.UTF_8))
                out.flush()
                // Synced before the move so the data is on disk before it replaces the history.
                out.fd.sync()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Files.move(
                    tmp.toPath(),
                    f.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
                )
            } else {
                // renameTo reports failure by returning false, not by throwing.
                if (tmp.renameTo(f)) return
                throw StoreFailure("write rename")
            }
        } catch (e: StoreFailure) {
            // The history file is left as it was; only the temp file is removed.
            tmp.delete()
            throw e
        } catch (e: Exception) {
            tmp.delete()
            throw StoreFailure("write ${e.javaClass.simpleName}")
        }
    }

    private fun file(ctx: Context): File = File((ctx.applicationContext ?: ctx).filesDir, FILE_NAME)
}
