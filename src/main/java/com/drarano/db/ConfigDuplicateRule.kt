package com.drarano.db

/**
 * Чистая логика дублирования записи: имя = «исходное имя + " (копия)"», настройки
 * (masking, protocol, browser, domain, junk-задержки, useIPackets, version ref) наследуются от источника.
 * Новая копия — «чистый лист»: id=0, parentId=null, isAlive=false, sortIndex/manualOrder=0,
 * lastUpdated/expiresAt=0.
 */
object ConfigDuplicateRule {

    /** Суффикс, из-за которого копия читается как копия, а не как независимый дубль. */
    const val COPY_SUFFIX = " (копия)"

    /**
     * Строит запись копии из [source]; [effectiveEngine] уже разрешён вызывающим.
     * Ссылки на профили передаются явно в [carriedProfileId] и [carriedAppSplitProfileId].
     */
    fun build(
        source: ConfigEntry,
        effectiveEngine: Engine,
        carriedProfileId: Long?,
        carriedAppSplitProfileId: Long?
    ): ConfigEntry = ConfigEntry(
        name = source.name + COPY_SUFFIX,
        type = source.type,
        engine = effectiveEngine,
        rawContent = source.rawContent,
        // Копия не привязана к родителю.
        parentId = null,
        isAlive = false,
        maskingEnabled = source.maskingEnabled,
        protocol = source.protocol,
        browser = source.browser,
        domain = source.domain,
        junkDelayMinMs = source.junkDelayMinMs,
        junkDelayMaxMs = source.junkDelayMaxMs,
        useIPackets = source.useIPackets,
        configVersionRef = source.configVersionRef,
        manualOrder = 0,
        profileId = carriedProfileId,
        appSplitProfileId = carriedAppSplitProfileId
    )
}
