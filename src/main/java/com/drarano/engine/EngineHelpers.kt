/*
 * Picks the core engine for raw config text, rewrites the sing-box log section, tags engine start
 * failures and builds their event fields, times a TCP connect, and truncates oversized core logs.
 * Engine detection runs detectRawConfigEngine, then jsonArrayProtocolKeyEngine, which uses
 * jsonArrayStart and jsonArrayElements to cut out array objects and jsonTopLevelKeys to read each
 * object's keys. The JSON scanning works on raw text with quote and escape tracking instead of a
 * full parser. Log capping relies on the CoreLogFiles.exclusive lock shared with other writers.
 */
package com.drarano.engine

import com.drarano.db.Engine
import com.drarano.parsing.AwgToMihomoConverter
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

// Top-level helpers shared by the engine call-sites.

const val SRC_APP = "app"
/**
 * These source tags are what engineStartFailureSource returns and what engineStartFailedFields
 * puts under "source".
 */
const val SRC_CONFIG = "config_missing"
const val SRC_ENGINE = "engine"
const val SRC_ENGINE_BIND = "engine_bind"
const val SRC_MASKING = "masking_gate"
const val SRC_VPN = "vpn_establish"

/**
 * Outbounds are checked before inbounds, and the first array whose vote is not tied decides the
 * engine.
 */
private val PROTOCOL_KEY_ARRAYS = listOf("outbounds", "inbounds")

/** Определяет ядро для raw-текста: WG-`.conf` и YAML с `proxies:` — mihomo; иначе голосование по
 *  ключам `protocol` (xray) / `type` (sing-box) в массивах outbounds/inbounds; по умолчанию sing-box. */
fun detectRawConfigEngine(content: String): Engine {
    val s = content.trim()
    if (AwgToMihomoConverter.isWgConf(s)) return Engine.MIHOMO
    // Any occurrence matches, even inside a JSON string value, and it wins before any JSON voting.
    if (s.contains("proxies:")) return Engine.MIHOMO
    for (key in PROTOCOL_KEY_ARRAYS) {
        val engine = jsonArrayProtocolKeyEngine(s, key)
        if (engine != null) return engine
    }
    // Reached when both arrays are missing, empty or tied.
    return Engine.SINGBOX
}

private fun jsonArrayProtocolKeyEngine(doc: String, arrayKey: String): Engine? {
    var xrayVotes = 0
    var singboxVotes = 0
    for (element in jsonArrayElements(doc, arrayKey)) {
        val keys = jsonTopLevelKeys(element)
        val hasProtocol = "protocol" in keys
        val hasType = "type" in keys
        // An element with both keys or neither key casts no vote, so two `protocol`-only outbounds
        // and one `type`-only outbound give 2 to 1, which is XRAY.
        if (hasProtocol && !hasType) xrayVotes++
        if (hasType && !hasProtocol) singboxVotes++
    }
    // A tie, including 0 to 0, returns null so the caller tries the next array key.
    return when {
        xrayVotes > singboxVotes -> Engine.XRAY
        singboxVotes > xrayVotes -> Engine.SINGBOX
        else -> null
    }
}

/** Объекты верхнего уровня из массива [arrayKey] (строки JSON учитываются, кавычки и экранирование). */
private fun jsonArrayElements(doc: String, arrayKey: String): List<String> {
    val start = jsonArrayStart(doc, arrayKey) ?: return emptyList()
    val elements = ArrayList<String>()
    var inString = false
    var escaped = false
    var depth = 0
    var objStart = -1
    // Depth counts only braces, so a `]` inside an element does not end the scan; only a `]` at
    // depth 0 closes the array.
    for (i in start + 1 until doc.length) {
        val c = doc[i]
        if (inString) {
            if (escaped) {
                escaped = false
            } else if (c == '\\') {
                escaped = true
            } else if (c == '"') {
                inString = false
            }
        } else if (c == '"') {
            inString = true
        } else if (c == '{') {
            // Only objects that open at depth 0 are recorded, and scalars between them are
            // skipped.
            if (depth == 0) objStart = i
            depth++
        } else if (c == '}') {
            depth--
            if (depth == 0 && objStart >= 0) {
                elements.add(doc.substring(objStart, i + 1))
                objStart = -1
            }
            // A `}` with no matching open brace means the enclosing object closed, so the scan
            // stops there.
            if (depth < 0) return elements
        } else if (c == ']' && depth == 0) {
            return elements
        }
    }
    // For an unterminated array, the objects completed so far are returned.
    return elements
}

/** Индекс `[` массива по ключу `"arrayKey": [`, либо null. */
private fun jsonArrayStart(doc: String, arrayKey: String): Int? {
    // The quoted key can match anywhere, including in nested objects or string values, and the
    // first match followed by `:` and `[` wins.
    val needle = "\"$arrayKey\""
    var at = doc.indexOf(needle)
    while (at >= 0) {
        var i = at + needle.length
        while (i < doc.length && doc[i].isWhitespace()) i++
        if (i < doc.length && doc[i] == ':') {
            do {
                i++
            } while (i < doc.length && doc[i].isWhitespace())
            if (i < doc.length && doc[i] == '[') return i
        }
        // The next search starts one past the previous match, so no occurrence is skipped.
        at = doc.indexOf(needle, at + 1)
    }
    return null
}

/** Ключи на глубине 1 для текста JSON-объекта [obj]. */
private fun jsonTopLevelKeys(obj: String): Set<String> {
    val keys = LinkedHashSet<String>()
    var i = 0
    // Depth 1 is inside the outer braces, so keys of nested objects or arrays sit at depth 2 or
    // more and are ignored.
    var depth = 0
    while (i < obj.length) {
        val c = obj[i]
        if (c == '"') {
            val sb = StringBuilder()
            i++
            var escaped = false
            while (i < obj.length) {
                val ch = obj[i]
                if (escaped) {
                    sb.append(ch)
                    escaped = false
                } else if (ch == '\\') {
                    escaped = true
                } else if (ch == '"') {
                    break
                } else {
                    sb.append(ch)
                }
                i++
            }
            // This steps over the closing quote, and an unterminated string pushes i past the end,
            // which ends the loop.
            i++
            var j = i
            while (j < obj.length && obj[j].isWhitespace()) j++
            if (depth == 1 && j < obj.length && obj[j] == ':') keys.add(sb.toString())
            continue
        }
        if (c == '{' || c == '[') {
            depth++
        } else if (c == '}' || c == ']') {
            depth--
        }
        i++
    }
    return keys
}

/** Направляет лог sing-box в [outputPath] с уровнем [level] (`__disabled__` отключает лог).
 *  При ошибке разбора возвращает [cfg] без изменений. */
fun applySingboxLogSink(cfg: String, outputPath: String, level: String): String =
    runCatching {
        val root = JSONObject(cfg)
        // A missing `log` object is created and attached, so the fields below always have a
        // target.
        val log = root.optJSONObject("log") ?: JSONObject().also { root.put("log", it) }
        log.put("output", outputPath)
        log.put("timestamp", true)
        // `__disabled__` is a sentinel value for the level, and the `level` field is removed while
        // `disabled` is set.
        if (level == "__disabled__") {
            log.put("disabled", true)
            log.remove("level")
        } else {
            log.put("disabled", false)
            log.put("level", level)
        }
        root.toString()
    }.getOrDefault(cfg)

/** Этап провала для engine_start_failed: классификация по точному префиксу сообщения исключения. */
fun engineStartFailureSource(e: Throwable?): String = when {
    e is MaskingCarrierProducer.RejectedException -> SRC_MASKING
    (
            e?.message ?: ""
            ).let {
        // Order matters: "masking preflight:" is matched here as SRC_ENGINE before the broader
        // "masking" prefix below maps to SRC_MASKING.
        it.startsWith("mihomoStart:") || it.startsWith("masking preflight:") || it.startsWith("xrayStart:")
    } -> SRC_ENGINE
    (
            e?.message ?: ""
            ).startsWith("EngineService did not connect") -> SRC_ENGINE_BIND
    (
            e?.message ?: ""
            ).startsWith("VPN establish()") -> SRC_VPN
    (
            e?.message ?: ""
            ).startsWith("masking") -> SRC_MASKING
    (
            e?.message ?: ""
            ).startsWith("конфиг mihomo не передан") -> SRC_CONFIG
    else -> SRC_APP
}

/** Структурные поля для события провала старта: msg, класс причины и этап (source). Для WG-отказов
 *  добавляются поля WgImplObservation, а также coreHasV3 и implQueried. */
fun engineStartFailedFields(
    e: Throwable,
    engine: String,
    method: String,
    declared: WgImplObservation.Declared?,
    implPayload: String?,
    implQueried: Boolean,
): Array<Pair<String, Any>> {
    // An exception with no message or no cause still gets placeholder values, so every base field
    // is non-null.
    val base = arrayOf<Pair<String, Any>>(
        "engine" to engine,
        "method" to method,
        "msg" to (e.message ?: "<no-msg>"),
        "cause" to (e.cause?.javaClass?.simpleName ?: "-"),
        "source" to engineStartFailureSource(e),
    )
    // Callers without a declared WG implementation get only the five base fields.
    if (declared == null) return base
    val observed = WgImplObservation.observe(implPayload)
    val f = WgImplObservation.diagFields(
        declared,
        WgImplObservation.verdict(declared, observed, false),
    )
    return base + f + arrayOf<Pair<String, Any>>(
        "coreHasV3" to observed.coreHasV3,
        "implQueried" to implQueried,
    )
}

/** TCP-connect пинг `host:port` в миллисекундах. -1 при недоступности. */
fun tcpPingMs(host: String, port: Int, timeoutMs: Int = 3000): Long {
    return try {
        // Timing starts before the InetSocketAddress is created, so the result includes hostname
        // resolution as well as the connect.
        val start = System.currentTimeMillis()
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        // Any failure, such as an unresolved host, a refused connection or a timeout, yields -1.
        System.currentTimeMillis() - start
    } catch (e: Exception) {
        -1
    }
}

/** Обнуляет диагностические логи ядер, размер которых превысил [capBytes]. */
fun capEngineLogs(filesDir: File, capBytes: Long = 4L * 1024 * 1024) {
    val names = listOf(
        "mihomo_stderr.log",
        "xray_stderr.log",
        "xray_error.log",
        "xray_access.log",
        "libbox_stderr.log",
        "singbox.log",
    )
    // под общим lock'ом CoreLogFiles, чтобы не пересекаться с другими писателями этих файлов
    CoreLogFiles.exclusive {
        for (name in names) {
            // File.length() is 0 for a missing file, so missing logs are neither created nor
            // touched.
            val f = File(filesDir, name)
            // Opening a FileOutputStream without append truncates the file to zero bytes, and any
            // failure is ignored.
            if (f.length() > capBytes) runCatching { FileOutputStream(f).close() }
        }
    }
}
