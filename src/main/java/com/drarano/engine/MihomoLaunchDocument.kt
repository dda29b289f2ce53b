package com.drarano.engine

import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.parsing.AwgToMihomoConverter

/**
 * Документ запуска mihomo для одной записи: исходный CLASH-YAML либо
 * WireGuard(.conf) пир, адаптированный в CLASH-YAML через [AwgToMihomoConverter].
 */
object MihomoLaunchDocument {

    /** Шиммеровский тег-холдер для конвертированного wg-пира в Clash-конфиге. */
    const val CONVERTED_PROXY_NAME = "shimmer-peer"

    sealed interface Outcome {
        /** CLASH-YAML документ — для wg-пира уже адаптированный через [AwgToMihomoConverter]. */
        data class Document(val yaml: String) : Outcome
        /** Документ не построить — причина в статусе. */
        data class Unbuildable(val status: String) : Outcome
    }

    /**
     * Документ запуска записи: WireGuard(.conf) адаптируется через
     * [AwgToMihomoConverter.convert] под прокси [CONVERTED_PROXY_NAME], уже-Clash
     * исходник идёт в движок как есть.
     */
    fun forEntry(entry: ConfigEntry): Outcome {
        // Throws IllegalArgumentException for any entry type other than RAW_CONFIG.
        require(entry.type == ConfigType.RAW_CONFIG) {
            "документ mihomo для применимой записи: запись ${entry.id} вида ${entry.type}, а не RAW_CONFIG"
        }
        val sourceText = entry.rawContent
        // Text that is not a WireGuard conf is passed on unchanged, with no check that it is valid
        // YAML.
        if (!AwgToMihomoConverter.isWgConf(sourceText)) return Outcome.Document(sourceText)
        return try {
            Outcome.Document(AwgToMihomoConverter.convert(sourceText, CONVERTED_PROXY_NAME))
        } catch (e: Exception) {
            Outcome.Unbuildable("Ошибка конфига: ${e.message}")
        }
    }
}
