package com.drarano.dto

/**
 * One proxy config as parsed from a share link, a native engine config or a mihomo entry.
 *
 * [rawUri] keeps the source form (the link, the native JSON, or the `__mihomo__` envelope);
 * the native flags tell which engine's own document it carries.
 */
data class ProfileItem(
    var configType: EConfigType,
    var rawUri: String = "",
    var remarks: String = "",
    var server: String? = null,
    var serverPort: String? = null,
    var password: String? = null,
    var username: String? = null,
    var method: String? = null,
    var flow: String? = null,
    var network: String? = null,
    var security: String? = null,
    var sni: String? = null,
    var alpn: String? = null,
    var fingerPrint: String? = null,
    var publicKey: String? = null,
    var shortId: String? = null,
    var spiderX: String? = null,
    var host: String? = null,
    var path: String? = null,
    var headerType: String? = null,
    var seed: String? = null,
    var mode: String? = null,
    var serviceName: String? = null,
    var authority: String? = null,
    var rawKcpSettings: String? = null,
    var rawFinalmask: String? = null,
    var obfsPassword: String? = null,
    var secretKey: String? = null,
    var preSharedKey: String? = null,
    var localAddress: String? = null,
    var reserved: String? = null,
    var mtu: Int? = null,
    var insecure: Boolean? = null,
    var nameCertVerify: String? = null,
    var quic: Boolean = false,
    var multiAddressTruncated: Boolean = false,
    var nativeXrayJson: Boolean = false,
    var nativeSingboxJson: Boolean = false,
    var nativeMihomoYaml: Boolean = false,
) {
    companion object {
        fun create(type: EConfigType): ProfileItem = ProfileItem(configType = type)
    }
}
