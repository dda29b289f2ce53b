package com.drarano.db

/**
 * Читает «снимок источника» для [ConfigDuplicateRule.build] по id строки.
 */
object ConfigDuplicateSource {

    /**
     * Возвращает источник + его родителя + эффективный engine — всё, что нужно DuplicateRule.build.
     * Возвращает null, если источника уже нет в БД.
     */
    suspend fun read(dao: ConfigDao, rowEntryId: Long): Snapshot? {
        // A missing source ends the read with null before any parent lookup is made.
        val source = dao.getById(rowEntryId) ?: return null
        // Родитель читается по id; если его нет, эффективным остаётся engine самой записи.
        val parent = source.parentId?.let { dao.getById(it) }
        // Only the direct parent is consulted; its own parentId is not followed. Example: source
        // engine A, parent engine B gives B.
        val effectiveEngine = effectiveEnginePreference(source, parent)
        // Diverges is true only when a parent exists with a different engine.
        return Snapshot(
            source = source,
            parent = parent,
            effectiveEngine = effectiveEngine,
            enginePreferenceDiverges = effectiveEngine != source.engine,
        )
    }

    /** Engine родителя, если он есть, иначе engine самой записи. */
    fun effectiveEnginePreference(source: ConfigEntry, parent: ConfigEntry?): Engine =
        parent?.engine ?: source.engine

    /** Снимок источника для DuplicateRule.build. */
    data class Snapshot(
        val source: ConfigEntry,
        val parent: ConfigEntry?,
        val effectiveEngine: Engine,
        val enginePreferenceDiverges: Boolean,
    )
}
