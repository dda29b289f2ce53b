package com.drarano.db.profile

/** 网络规则匹配类型 */
enum class NetworkRuleKind {
    /** 任何 Wi-Fi */
    ANY_WIFI,

    /** 指定 Wi-Fi（按 SSID） */
    WIFI_SSID,

    /** 任何蜂窝数据 */
    ANY_CELLULAR,

    /** 指定运营商 */
    CELLULAR_CARRIER,
}
