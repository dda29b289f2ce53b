package com.drarano

import com.drarano.db.ConfigType
import com.drarano.db.Engine
import com.drarano.engine.detectRawConfigEngine
import com.drarano.parsing.AwgToMihomoConverter
import java.security.MessageDigest

/**
 * Тексты и проверки для справки «правила приложения не применены» к mihomo-документу:
 * диалог после подключения и сноска на экране редактирования.
 */
object MihomoRulesNotice {

    /**
     * Shared by the dialog and editor texts so both describe the same condition.
     */
    private const val CONDITION =
        "в документе нет блока «rules:», не найден выход или группа «PROXY» либо " +
            "режим маршрутизации документа («mode») не исполняет таблицу правил"

    const val DIALOG_TITLE = "Правила приложения не применены"

    val DIALOG_MESSAGE =
        "Правила приложения к этому конфигу mihomo не применены: $CONDITION. " +
            "Поэтому к этому подключению НЕ применяются:\n\n" +
            "• обход для российских сайтов (RU-bypass)\n" +
            "• правила профиля и списка сайтов\n" +
            "• обход локальной сети\n" +
            "• правило проверки связности приложения\n\n" +
            "Подключение при этом работает: маршрутизацией распоряжается сам документ — " +
            "его правила или его режим.\n\n" +
            "Чтобы правила приложения применялись, документу нужны блок «rules:», выход " +
            "или группа «PROXY» и режим «rule». Эта же справка осталась на экране " +
            "редактирования подключения."

    val EDITOR_NOTICE =
        "На последнем подключении правила приложения к этому документу не применились: " +
            "$CONDITION. " +
            "Обход для РФ, правила профиля и сайтов, обход локальной сети и правило " +
            "проверки связности не действуют — маршрутизацию задаёт сам документ."

    /**
     * Ключ показа: id записи + fingerprint baseYaml. При правке документа ключ меняется.
     */
    fun ackKey(entryId: Long, baseYaml: String): String =
        "$entryId:${fingerprint(baseYaml)}"

    /**
     * Первые 8 байт SHA-256 документа в hex; если дайджест недоступен —
     * «длина-hashCode».
     */
    fun fingerprint(document: String): String {
        // Hash and length are taken outside runCatching so the fallback "length-hashCode" form is
        // still available if SHA-256 cannot be obtained.
        val h = document.hashCode()
        val len = document.length
        return runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(document.toByteArray())
            // Each byte prints as two lowercase hex digits, so eight bytes give a 16-character
            // fingerprint; any edit to the document changes it and therefore the ack key.
            digest.take(8).joinToString("") { "%02x".format(it) }
        }.getOrDefault("${len}-$h")
    }

    /**
     * Будет ли сноска «правила приложения НЕ применены» показана под полем ввода
     * на экране редактирования.
     */
    fun editorNoticeVisible(
        type: ConfigType,
        engine: Engine,
        rawContent: String,
        entryId: Long,
        observed: String?,
    ): Boolean {
        if (type != ConfigType.RAW_CONFIG) return false
        // AUTO is resolved from the document content, so switching engine to AUTO can still count
        // as mihomo.
        val effective = if (engine == Engine.AUTO) detectRawConfigEngine(rawContent) else engine
        if (effective != Engine.MIHOMO) return false
        // WireGuard .conf сноску не показывает.
        if (AwgToMihomoConverter.isWgConf(rawContent)) return false
        // Сноска видна, только пока наблюдённый ключ совпадает с ключом текущего документа:
        // любая правка меняет fingerprint.
        return observed == ackKey(entryId, rawContent)
    }

    /**
     * The dialog shows only while rules were not applied and this key has not been acknowledged.
     */
    fun shouldShowLiftDialog(rulesNotApplied: Boolean, acknowledged: Boolean): Boolean =
        rulesNotApplied && !acknowledged
}
