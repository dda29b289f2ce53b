/*
 * Checks masking settings that arrive as raw strings and turns them into a typed Valid result, or
 * into an Invalid result that names the failing field. When masking is off, validate never
 * rejects: it falls back to the default browser, a fallback domain and the default delays. When
 * masking is on, checks run in a fixed order: browser, domain via CoverDomainNormalizer, minimum
 * delay, maximum delay, then their order. The first failure is returned. showNonH3Warning is a
 * separate check against H3_DOMAINS and does not affect validation.
 */
package com.drarano

import com.drarano.parsing.CoverDomainNormalizer

object MaskingControlsValidator {

    const val DEFAULT_BROWSER = "chrome"
    const val DEFAULT_JUNK_MIN_MS = 20
    const val DEFAULT_JUNK_MAX_MS = 250
    /**
     * These are inclusive bounds, applied to both delays only when masking is enabled, so 0 and
     * 2000 themselves pass.
     */
    const val JUNK_MIN_MS = 0
    const val JUNK_MAX_MS = 2_000

    val BROWSERS = listOf("chrome", "firefox", "random")
    val CURATED_DOMAINS = listOf("ozon.ru", "ya.ru", "vk.com", "rutube.ru", "dzen.ru")
    val H3_DOMAINS = setOf("ozon.ru")

    enum class Field {
        BROWSER,
        DOMAIN,
        JUNK_MIN,
        JUNK_MAX,
        JUNK_RANGE,
    }

    sealed interface Result {
        data class Valid(
            val enabled: Boolean,
            val browser: String,
            val domain: String,
            val junkDelayMinMs: Int,
            val junkDelayMaxMs: Int,
            val useIPackets: Boolean,
        ) : Result

        data class Invalid(val field: Field, val message: String) : Result
    }

    fun validate(
        enabled: Boolean,
        browser: String,
        isCustomDomain: Boolean,
        domainRaw: String?,
        junkMinRaw: String?,
        junkMaxRaw: String?,
        useIPackets: Boolean,
    ): Result {
        // On the disabled path, unparsable delays become the defaults, and no range or min/max
        // order check is applied, so min 900 with max 100 is returned as Valid.
        if (!enabled) {
            val safeBrowser = browser.takeIf { it in BROWSERS } ?: DEFAULT_BROWSER
            val domain = normalizeOrFallback(domainRaw, isCustomDomain)
            val junkMin = junkMinRaw?.trim()?.toIntOrNull() ?: DEFAULT_JUNK_MIN_MS
            val junkMax = junkMaxRaw?.trim()?.toIntOrNull() ?: DEFAULT_JUNK_MAX_MS
            return Result.Valid(false, safeBrowser, domain, junkMin, junkMax, useIPackets)
        }

        if (browser !in BROWSERS) {
            return Result.Invalid(Field.BROWSER, "Недопустимый профиль браузера: $browser")
        }

        val domain = when (val normalized = CoverDomainNormalizer.normalize(domainRaw, isCustomDomain)) {
            is CoverDomainNormalizer.Result.Normalized -> normalized.domain
            is CoverDomainNormalizer.Result.Invalid -> return Result.Invalid(
                Field.DOMAIN,
                domainErrorMessage(normalized.reason),
            )
        }

        val junkMin = junkMinRaw?.trim()?.toIntOrNull()
            ?: return Result.Invalid(Field.JUNK_MIN, "Мин. задержка — целое число")
        if (junkMin !in JUNK_MIN_MS..JUNK_MAX_MS) {
            return Result.Invalid(Field.JUNK_MIN, "Мин. задержка вне диапазона 0–2000 мс")
        }

        val junkMax = junkMaxRaw?.trim()?.toIntOrNull()
            ?: return Result.Invalid(Field.JUNK_MAX, "Макс. задержка — целое число")
        if (junkMax !in JUNK_MIN_MS..JUNK_MAX_MS) {
            return Result.Invalid(Field.JUNK_MAX, "Макс. задержка вне диапазона 0–2000 мс")
        }

        // This is checked last, after both values are known to be in range: min "300" with max
        // "200" gives JUNK_RANGE, while equal values pass.
        if (junkMin > junkMax) {
            return Result.Invalid(Field.JUNK_RANGE, "Мин. задержка не может быть больше макс.")
        }

        return Result.Valid(
            enabled = true,
            browser = browser,
            domain = domain,
            junkDelayMinMs = junkMin,
            junkDelayMaxMs = junkMax,
            useIPackets = useIPackets,
        )
    }

    /**
     * Отдельное предупреждение для выбранного домена, если он не из [H3_DOMAINS].
     * Не запрещает Enable.
     */
    fun showNonH3Warning(domain: String?): Boolean {
        // The comparison ignores case and surrounding whitespace: " OZON.ru " gives false and
        // "vk.com" gives true, while null or blank input gives false.
        val d = domain?.trim()?.lowercase() ?: return false
        if (d.isEmpty()) return false
        return d !in H3_DOMAINS
    }

    private fun normalizeOrFallback(raw: String?, isCustom: Boolean): String {
        return when (val r = CoverDomainNormalizer.normalize(raw, isCustom)) {
            is CoverDomainNormalizer.Result.Normalized -> r.domain
            is CoverDomainNormalizer.Result.Invalid -> {
                // When the normalizer rejects the input, this falls back to the trimmed raw text,
                // or to ozon.ru when that is null or blank, so the disabled path always has a
                // domain.
                raw?.trim()?.takeIf { it.isNotEmpty() } ?: "ozon.ru"
            }
        }
    }

    /**
     * The when is exhaustive over Reason, so adding a Reason constant fails compilation until it
     * is mapped here.
     */
    private fun domainErrorMessage(reason: CoverDomainNormalizer.Reason): String = when (reason) {
        CoverDomainNormalizer.Reason.EMPTY_CUSTOM ->
            "Укажите домен-прикрытие или выберите из списка"
        CoverDomainNormalizer.Reason.IP_LITERAL ->
            "Домен-прикрытие не может быть IP-адресом"
        CoverDomainNormalizer.Reason.ALL_NUMERIC,
        CoverDomainNormalizer.Reason.INVALID_HOST,
        -> "Некорректный домен-прикрытие"
    }
}
