/*
 * Checks that a document built for an engine matches the VPN document from the same start-up and
 * adds no sharing listener, returning a Verdict that lists every violation as readable text. For
 * MIHOMO both documents are compared as raw YAML text. For any other engine both are parsed as
 * JSON, then tag counts and structure are compared. Counts in the document are always measured
 * against the VPN document, so a listener already present in the VPN document is not a violation.
 */
package com.drarano.engine

import com.drarano.db.Engine
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Проверка, что собранный документ совпадает с документом VPN того же подъёма
 * и не добавляет слушателя раздачи.
 *
 * Возвращает отчёт с читаемыми нарушениями.
 */
object ShareAbsence {

    /**
     * The verdict holds only when no violation was recorded.
     */
    data class Verdict(val violations: List<String>) {
        val holds: Boolean get() = violations.isEmpty()

        override fun toString(): String =
            if (holds) "ShareAbsence: выполнен" else "ShareAbsence: ${violations.joinToString("; ")}"
    }

    fun of(engine: Engine, document: String, vpnDocument: String): Verdict =
        when (engine) {
            Engine.MIHOMO -> yaml(document, vpnDocument)
            else -> json(document, vpnDocument)
        }

    private fun yaml(document: String, vpn: String): Verdict {
        val violations = mutableListOf<String>()
        // Counts raw substring matches anywhere in the text, not just in listener entries; only
        // the surplus over the VPN document counts, e.g. 3 against 1 gives 2, and a negative
        // surplus is ignored.
        val adds = occurrences(document, "shimmer-external") -
            occurrences(vpn, "shimmer-external")
        if (adds > 0) {
            violations += "вставлено упоминаний слушателя раздачи `shimmer-external`: $adds"
        }
        // This check runs independently, so an added listener also triggers this second violation.
        if (document != vpn) {
            violations += "YAML не равен побайтово документу VPN того же подъёма " +
                "(первое расхождение — строка ${firstDifferingLine(document, vpn)})"
        }
        return Verdict(violations)
    }

    private fun json(document: String, vpn: String): Verdict {
        val violations = mutableListOf<String>()
        // A parse failure returns a single-violation verdict at once and skips every other check.
        val doc = runCatching { JSONTokener(document).nextValue() }
            .getOrElse { return Verdict(listOf("документ не разобран как JSON: ${it.message}")) }
        val ref = runCatching { JSONTokener(vpn).nextValue() }
            .getOrElse { return Verdict(listOf("документ VPN не разобран как JSON: ${it.message}")) }

        val adds = taggedInbounds(doc, "socks-proxy-in") -
            taggedInbounds(ref, "socks-proxy-in")
        if (adds > 0) {
            violations += "вставлен слушатель раздачи `socks-proxy-in`: $adds"
        }
        // Ссылки на тег сверх тегов самих вставленных слушателей.
        val tagRefs = stringValues(doc, "socks-proxy-in") -
            stringValues(ref, "socks-proxy-in") - adds
        if (tagRefs > 0) {
            violations += "добавлено ссылок на `socks-proxy-in`: $tagRefs"
        }
        firstStructuralDifference(doc, ref, "$")?.let {
            violations += "JSON структурно не равен документу VPN того же подъёма: $it"
        }
        return Verdict(violations)
    }

    /**
     * The escaped pattern matches the needle literally, and matches do not overlap.
     */
    private fun occurrences(text: String, needle: String): Int =
        Regex(Regex.escape(needle)).findAll(text).count()

    /** 1-based номер первой строки, где документы расходятся — для осмысленного сообщения. */
    private fun firstDifferingLine(a: String, b: String): Int {
        val al = a.lines()
        val bl = b.lines()
        // Iterating to the longer size makes a missing trailing line a difference. The result is 0
        // when all lines match, e.g. texts that differ only in line endings.
        for (i in 0 until maxOf(al.size, bl.size)) {
            if (al.getOrNull(i) != bl.getOrNull(i)) return i + 1
        }
        return 0
    }

    private fun taggedInbounds(root: Any?, tag: String): Int {
        // A root that is not an object, or one without an inbounds array, counts as 0.
        val inbounds = (root as? JSONObject)?.optJSONArray("inbounds") ?: return 0
        var count = 0
        for (i in 0 until inbounds.length()) {
            if (inbounds.optJSONObject(i)?.optString("tag") == tag) count++
        }
        return count
    }

    /**
     * Recursively counts string leaves equal to the value in objects and arrays; object keys are
     * never counted.
     */
    private fun stringValues(node: Any?, value: String): Int = when (node) {
        is JSONObject -> node.keys().asSequence().sumOf { stringValues(node.opt(it), value) }
        is JSONArray -> (0 until node.length()).sumOf { stringValues(node.opt(it), value) }
        is String -> if (node == value) 1 else 0
        else -> 0
    }

    /** Путь первого структурного расхождения — чтобы нарушение называло, где именно. */
    private fun firstStructuralDifference(a: Any?, b: Any?, path: String): String? {
        if (a is JSONObject && b is JSONObject) {
            // Sorting the union of keys makes the reported difference the alphabetically first
            // one, so it is stable from run to run.
            for (key in (a.keys().asSequence() + b.keys().asSequence()).toSortedSet()) {
                if (!a.has(key)) return "$path.$key: нет в документе"
                if (!b.has(key)) return "$path.$key: лишний ключ"
                firstStructuralDifference(a.opt(key), b.opt(key), "$path.$key")
                    ?.let { return it }
            }
            return null
        }
        if (a is JSONArray && b is JSONArray) {
            if (a.length() != b.length()) {
                return "$path: длина массива ${a.length()} против ${b.length()}"
            }
            for (i in 0 until a.length()) {
                firstStructuralDifference(a.opt(i), b.opt(i), "$path[$i]")?.let { return it }
            }
            return null
        }
        // Numbers compare as doubles, so 1 and 1.0 are equal.
        if (a is Number && b is Number) {
            return if (a.toDouble() == b.toDouble()) null else "$path: $a против $b"
        }
        if (a == JSONObject.NULL && b == JSONObject.NULL) return null
        // For strings and containers, only a type name appears in the message, not the value.
        return if (a == b) null else "$path: ${describe(a)} против ${describe(b)}"
    }

    private fun describe(v: Any?): String = when (v) {
        is JSONObject -> "объект"
        is JSONArray -> "массив"
        is String -> "строка"
        else -> v.toString()
    }
}
