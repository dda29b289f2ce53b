package com.drarano.engine

import com.drarano.dto.EConfigType
import com.drarano.dto.ProfileItem

/**
 * A TRUSTTUNNEL profile counts as generated only when it has no native mihomo YAML of its own.
 */
internal object MihomoStartMode {
    /** TrustTunnel-запись, чей mihomo-документ генерируется, а не задан своим YAML. */
    fun isGeneratedTrustTunnel(profile: ProfileItem): Boolean =
        profile.configType == EConfigType.TRUSTTUNNEL && !profile.nativeMihomoYaml
}
