/*
 * Three config kinds, stored by constant name through Converters.
 */
package com.drarano.db

enum class ConfigType {
    SUBSCRIPTION,
    SINGLE_URL,
    RAW_CONFIG
}
