package com.drarano.dnsresolve

/** Диалект конфигурации ядра. */
enum class ConfigDialect {
    /**
     * A when over these three dialects with no else must list all three.
     */
    MIHOMO_YAML,
    XRAY_JSON,
    SINGBOX_JSON,
}
