/*
 * Converts v2ray dat categories into srs files by calling static Libbox methods that are found at
 * runtime through reflection. Each converter method is looked up once, on first use, and a missing
 * class or method is logged and kept as null. After that, calls return false without looking
 * again. The convert and convertIp functions differ only in which method they call, and
 * isAvailable checks only the site converter.
 */
package com.drarano.engine

import android.util.Log
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Reflective bridge on the libbox.aar — no compile-time link to gomobile
 * bindings. Conversion is unavailable when the loaded aar lacks the Libbox
 * converter methods.
 */
object SrsConverter {
    private const val TAG = "SrsConverter"

    /**
     * Looks for a static method that takes three String parameters. Its parameter order must match
     * the dat path, category and output path passed in invoke.
     */
    private fun resolve(name: String): Method? = try {
        Class.forName("io.nekohasekai.libbox.Libbox")
            .getMethod(name, String::class.java, String::class.java, String::class.java)
    } catch (e: ClassNotFoundException) {
        Log.w(TAG, "io.nekohasekai.libbox.Libbox missing — libbox.aar not loaded?")
        null
    } catch (e: NoSuchMethodException) {
        Log.w(
            TAG,
            "Libbox.$name not in current aar — rebuild libbox per " +
                "docs/libbox-srs-v2ray/README.md or use mihomo/xray for online GEO",
        )
        null
    }

    /**
     * Kotlin's default lazy resolves once under a lock. A null result is cached too, so a failed
     * lookup is never retried.
     */
    private val siteMethod: Method? by lazy { resolve("convertV2raySiteCategoryToSrs") }
    private val ipMethod: Method? by lazy { resolve("convertV2rayIpCategoryToSrs") }

    fun convert(datPath: String, category: String, outPath: String): Boolean =
        invoke(siteMethod, "convertV2raySiteCategoryToSrs", datPath, category, outPath)

    fun convertIp(datPath: String, category: String, outPath: String): Boolean =
        invoke(ipMethod, "convertV2rayIpCategoryToSrs", datPath, category, outPath)

    private fun invoke(method: Method?, fnName: String, datPath: String, category: String, outPath: String): Boolean {
        if (method == null) return false
        return try {
            // The receiver is null because the method is static. Its return value is ignored, so
            // success means only that nothing was thrown.
            method.invoke(null, datPath, category, outPath)
            true
        } catch (e: InvocationTargetException) {
            Log.w(TAG, "$fnName($datPath, $category) failed: ${e.targetException.message}")
            false
        } catch (e: Exception) {
            Log.w(TAG, "$fnName($datPath, $category) reflective call error", e)
            false
        }
    }

    /**
     * Only the site converter is checked, so convertIp can still return false when this is true.
     */
    fun isAvailable(): Boolean = siteMethod != null
}
