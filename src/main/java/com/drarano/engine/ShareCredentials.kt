package com.drarano.engine

import org.json.JSONObject

/**
 * Экранирование пользовательских строк под язык документа (YAML или JSON).
 *
 * JSON-экранирование делегировано [JSONObject.quote].
 */
object ShareCredentials {

    /** YAML-скаляр в двойных кавычках. */
    fun yamlDoubleQuoted(value: String): String =
        '"' + yamlEscapedBody(value) + '"'

    /** JSON-строка вместе с кавычками. */
    fun jsonString(value: String): String = JSONObject.quote(value)

    /**
     * Формы, в которых значение может оказаться в документе: как есть, тело
     * YAML-строки в двойных кавычках, тело JSON-строки и оно же без экранирования слэша.
     * Для пустого значения — пустое множество.
     */
    fun encodings(value: String): Set<String> {
        if (value.isEmpty()) return emptySet()
        val json = jsonString(value)
        // Strips the surrounding quotes added by JSONObject.quote.
        val jsonBody = json.substring(1, json.length - 1)
        // The set drops coinciding forms while keeping order. For "abc", all four forms are "abc",
        // giving one element.
        return linkedSetOf(
            value,
            yamlEscapedBody(value),
            jsonBody,
            jsonBody.replace("\\/", "/"),
        )
    }

    /**
     * Тело YAML-строки в двойных кавычках: экранирует обратный слэш, кавычку,
     * управляющие символы и DEL, а также NEL, разделители строк/абзацев Unicode и BOM.
     */
    private fun yamlEscapedBody(value: String): String {
        val body = StringBuilder(value.length + 8)
        for (ch in value) {
            when {
                ch == '\\' -> body.append("\\\\")
                ch == '"' -> body.append("\\\"")
                // Tab, newline and carriage return must stay before the generic control-code
                // branch, or they would come out as \x09, \x0A and \x0D.
                ch == '\t' -> body.append("\\t")
                ch == '\n' -> body.append("\\n")
                ch == '\r' -> body.append("\\r")
                // Example: U+0001 becomes "\x01" and DEL becomes "\x7F".
                ch.code < 0x20 || ch.code == 0x7F -> body.append("\\x%02X".format(ch.code))
                ch == '\u0085' || ch == '\u2028' || ch == '\u2029' || ch == '\uFEFF' ->
                    body.append("\\u%04X".format(ch.code))
                else -> body.append(ch)
            }
        }
        return body.toString()
    }
}
