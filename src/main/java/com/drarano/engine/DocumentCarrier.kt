package com.drarano.engine

import java.io.File
import java.util.UUID

/**
 * Перевозчик документа через файлы во внутреннем приватном хранилище приложения.
 * Каталоги и файлы получают права только для владельца; файл живёт коротко —
 * его читают и стирают ([consume]) или удаляют ([destroy], [sweep]).
 */
object DocumentCarrier {
    /** Каталог файлов лифта. */
    const val LIFT_DIR_NAME = "liftdoc"

    /** Каталог файлов импорта — отдельный от лифта. */
    const val IMPORT_DIR_NAME = "importdoc"

    /** Каталог файлов ядра. */
    const val CORE_DIR_NAME = "coredoc"

    private const val SUFFIX = ".doc"

    fun liftDir(filesDir: File): File = ensure(File(filesDir, LIFT_DIR_NAME))

    fun importDir(filesDir: File): File = ensure(File(filesDir, IMPORT_DIR_NAME))

    fun coreDir(filesDir: File): File = ensure(File(filesDir, CORE_DIR_NAME))

    /**
     * Записать документ в [dir] под случайным именем и вернуть файл. При любой
     * неудаче файл удаляется, а наружу уходит [DocumentCarrierException].
     */
    fun materialize(dir: File, prefix: String, bytes: ByteArray): File {
        ensure(dir)
        // The random UUID keeps concurrent writes in one directory from landing on the same file.
        val f = File(dir, "$prefix-" + UUID.randomUUID() + SUFFIX)
        try {
            f.writeBytes(bytes)
        } catch (e: Exception) {
            destroy(f)
            throw DocumentCarrierException(
                "документ не записан в перевозчик (${f.name}, ${bytes.size} Б)", e)
        }
        restrict(f)
        // Читаем обратно, чтобы не отдать недописанный файл.
        val read = try {
            f.readBytes()
        } catch (e: Exception) {
            destroy(f)
            throw DocumentCarrierException("перевозчик ${f.name} не читается обратно", e)
        }
        // Only the length is checked; the bytes themselves are not compared.
        if (read.size != bytes.size) {
            destroy(f)
            throw DocumentCarrierException(
                "перевозчик ${f.name} записан не полностью: отдано ${bytes.size} Б, " +
                    "прочитано обратно ${read.size} Б")
        }
        return f
    }

    fun readBytes(file: File): ByteArray = try {
        file.readBytes()
    } catch (e: Exception) {
        throw DocumentCarrierException("перевозчик ${file.name} не читается", e)
    }

    /**
     * Прочитать одноразовый файл [path] как UTF-8 и удалить его. Путь вне [root]
     * не читается и не трогается; при ошибке чтения возвращается null, но файл
     * всё равно удаляется.
     */
    fun consume(path: String?, root: File): String? {
        if (path.isNullOrEmpty()) return null
        val f = File(path)
        // A path outside root returns null and the file is left untouched.
        if (!isInside(root, f)) return null
        // Malformed UTF-8 is replaced rather than treated as an error; only a failed read yields
        // null.
        val text = runCatching { f.readText(Charsets.UTF_8) }.getOrNull()
        destroy(f)
        return text
    }

    fun destroy(file: File?) {
        if (file == null) return
        // A failed or refused delete is ignored, so destroy never throws.
        runCatching { file.delete() }
    }

    /**
     * Удалить все обычные файлы каталога, кроме [keep]. Возвращает число удалённых.
     */
    fun sweep(dir: File, keep: File? = null): Int {
        val keepKey = keep?.let { runCatching { it.canonicalPath }.getOrNull() }
        // A missing directory counts as 0. A child whose canonical path cannot be resolved is
        // deleted, because it cannot match keep.
        return dir.listFiles()?.count { child ->
            child.isFile &&
                runCatching { child.canonicalPath }.getOrNull().let { it == null || it != keepKey } &&
                runCatching { child.delete() }.getOrDefault(false)
        } ?: 0
    }

    /**
     * Удалить всё в каталоге, кроме файлов из [keep]. Возвращает число удалённых.
     */
    fun sweep(dir: File, keep: Collection<File>): Int {
        val keepKeys = keep.mapNotNull { runCatching { it.canonicalPath }.getOrNull() }.toSet()
        // Unlike the other overload, directories are tried too, but File.delete removes only empty
        // ones. Unresolvable paths are never kept.
        return dir.listFiles()?.count { child ->
            runCatching { child.canonicalPath }.getOrNull() !in keepKeys &&
                runCatching { child.delete() }.getOrDefault(false)
        } ?: 0
    }

    /**
     * Лежит ли [candidate] внутри [root] (или совпадает с ним) по каноническим путям.
     * [requireInside] — тот же вопрос, но с исключением вместо флага.
     */
    fun isInside(root: File, candidate: File): Boolean {
        val rp = runCatching { root.canonicalPath }.getOrNull() ?: return false
        val cp = runCatching { candidate.canonicalPath }.getOrNull() ?: return false
        // The separator suffix stops a sibling from matching: root /a/doc does not contain
        // /a/docs/x.
        return cp == rp || cp.startsWith(rp + File.separator)
    }

    fun requireInside(root: File, candidate: File) {
        if (!isInside(root, candidate)) {
            throw DocumentCarrierException(
                "перевозчик документа обязан лежать в приватном хранилище приложения: " +
                    "${candidate.name} вне ${root.name}")
        }
    }

    private fun ensure(dir: File): File {
        if (!dir.isDirectory) {
            // A failed mkdirs is ignored, and the directory is returned either way.
            runCatching { dir.mkdirs() }.getOrNull()
            restrictDir(dir)
        }
        return dir
    }

    /**
     * Clears access for everyone, then gives the owner read and write, so only the owner can read
     * or write and no one can execute.
     */
    private fun restrict(f: File) {
        runCatching {
            f.setReadable(false, false)
            f.setWritable(false, false)
            f.setExecutable(false, false)
            f.setReadable(true, true)
            f.setWritable(true, true)
        }
    }

    /**
     * Same as restrict, plus owner execute, which a directory needs to be entered.
     */
    private fun restrictDir(d: File) {
        runCatching {
            d.setReadable(false, false)
            d.setWritable(false, false)
            d.setExecutable(false, false)
            d.setReadable(true, true)
            d.setWritable(true, true)
            d.setExecutable(true, true)
        }
    }
}
