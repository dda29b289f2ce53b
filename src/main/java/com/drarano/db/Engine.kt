package com.drarano.db

/**
 * Engine selection for config activation.
 */
enum class Engine {
    /**
     * Persisted by name through Converters; renaming a constant breaks stored rows.
     */
    SINGBOX,
    XRAY,
    MIHOMO,
    AUTO
}
