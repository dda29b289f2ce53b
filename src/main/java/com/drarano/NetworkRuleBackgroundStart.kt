/*
 * Combines the saved connection mode with VpnConsent to decide whether a network rule can connect
 * in the background, and offers a dialog that leads to battery whitelisting.
 */
package com.drarano

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.drarano.db.SettingsStore

/**
 * Проверка и диалог для случая, когда правило сети не может сработать в фоне в режиме
 * «Только прокси» без разрешения VPN.
 */
object NetworkRuleBackgroundStart {

    const val PROMPT_TITLE = "Правило может не сработать в фоне"
    const val PROMPT_MESSAGE =
        "В режиме «Только прокси» без разрешения VPN Android не даёт приложению подключиться в фоне — а правило срабатывает именно в фоне, при смене сети.\n\n" +
            "Разрешите приложению работать без ограничений батареи, и правило сработает."

    const val HINT =
        "В режиме «Только прокси» без разрешения VPN правило сработает в фоне, только если приложению разрешено работать без ограничений батареи. Нажмите, чтобы разрешить."

    /**
     * Reads the connection mode from SettingsStore on every call, so a mode change takes effect
     * immediately; true means a background start is blocked.
     */
    fun blocked(ctx: Context): Boolean =
        VpnConsent.backgroundStartBlocked(ctx, SettingsStore.connectionMode(ctx))

    /**
     * Only "Разрешить" acts, by requesting battery whitelisting; "Пропустить" just closes the
     * dialog, and nothing records the choice.
     */
    fun prompt(activity: AppCompatActivity) {
        AlertDialog.Builder(activity)
            .setTitle(PROMPT_TITLE)
            .setMessage(PROMPT_MESSAGE)
            .setPositiveButton("Разрешить") { _, _ -> BatteryOptimization.requestWhitelist(activity) }
            .setNegativeButton("Пропустить", null)
            .show()
    }
}
