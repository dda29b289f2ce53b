package com.drarano.engine

/**
 * Общий замок доступа к файлам журналов: [exclusive] выполняет блок под ним,
 * так что запись и чтение из разных потоков не перемешиваются.
 */
object CoreLogFiles {
    private val lock = Any()

    /**
     * One monitor for all callers, so blocks for different files also wait on each other.
     */
    fun <T> exclusive(block: () -> T): T = synchronized(lock) { block() }
}
