package com.drarano

/**
 * Thin JNI wrapper over the oxrayjni library, loaded when the object is first accessed.
 */
object XrayLib {
    init {
        // This runs once, on first access to any member. If the library is missing, that access
        // throws UnsatisfiedLinkError.
        System.loadLibrary("oxrayjni")
    }

    /** Starts xray with the given config; returns the native result string. */
    external fun xrayStart(config: String): String

    /** Stops xray; returns the native result string. */
    external fun xrayStop(): String

    external fun xrayIsRunning(): Boolean

    /** Path to the asset files used by xray. */
    external fun xraySetAssetPath(path: String)

    /** TUN file descriptor handed to xray. */
    external fun xraySetTunFd(fd: Int)

    external fun xrayVersion(): String
}
