package com.drarano.engine

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.drarano.db.ConnectionMode
import com.drarano.db.ProxyCredentials
import com.drarano.db.SettingsStore
import org.json.JSONException
import org.json.JSONObject

/**
 * LiftSnapshot — иммутабельный снимок настроек ОДНОЙ попытки подъёма.
 *
 * Инвариант: пара раздачи ([credentials]) обязана быть в снимке тогда и
 * ТОЛЬКО тогда, когда в снимке share-режим по auth
 * (`mode.hasShare && authEnabled`). Не соблюдено — конструктор бросает.
 */
class LiftSnapshot(
    val mode: ConnectionMode,
    val bindAddress: String,
    val port: Int,
    val authEnabled: Boolean,
    /**
     * Пара раздачи — обязательна тогда и только тогда, когда
     * `mode.hasShare && authEnabled` (см. инвариант класса), иначе null.
     */
    val credentials: ProxyCredentials?,
) {
    init {
        require((authEnabled && mode.hasShare) == (credentials != null)) {
            "LiftSnapshot: пара раздачи присутствует ⇔ флаг включён и режим с раздачей " +
                "(mode=${mode.name}, authEnabled=$authEnabled, hasPair=${credentials != null})"
        }
    }

    /** data-семантика вручную. */
    override fun equals(other: Any?): Boolean =
        other is LiftSnapshot &&
            other.mode == mode &&
            other.bindAddress == bindAddress &&
            other.port == port &&
            other.authEnabled == authEnabled &&
            other.credentials == credentials

    override fun hashCode(): Int {
        var h = mode.hashCode()
        h = 31 * h + bindAddress.hashCode()
        h = 31 * h + port
        h = 31 * h + authEnabled.hashCode()
        h = 31 * h + (credentials?.hashCode() ?: 0)
        return h
    }

    /** Пара НЕ попадает в строку. */
    override fun toString(): String =
        "LiftSnapshot(mode=${mode.name}, bindAddress=$bindAddress, port=$port, " +
            "authEnabled=$authEnabled, credentials=${if (credentials != null) "<set>" else "none"})"

    /**
     * Упаковывает снимок в extras Intent'а низкоуровневыми типами Intent'а
     * (string/int/boolean). Пара раздачи, когда она есть, едет тем же
     * Intent'ом; когда её нет — её ключи из Intent'а удаляются.
     */
    fun writeTo(intent: Intent): Intent {
        // The mode travels as its enum name, and fromIntent turns it back with
        // ConnectionMode.parse. A name that parse does not accept makes the whole snapshot
        // unreadable.
        intent.putExtra(EXTRA_MODE, mode.name)
        intent.putExtra(EXTRA_BIND_ADDRESS, bindAddress)
        intent.putExtra(EXTRA_PORT, port)
        intent.putExtra(EXTRA_AUTH_ENABLED, authEnabled)
        // The pair keys are removed when there is no pair, because the Intent may be reused with
        // an older pair still in it. decode treats any pair outside share-by-auth mode as a
        // malformed document, so leftover keys would make fromIntent return null.
        if (credentials != null) {
            intent.putExtra(EXTRA_USER, credentials.user)
            intent.putExtra(EXTRA_PASS, credentials.pass)
        } else {
            intent.removeExtra(EXTRA_USER)
            intent.removeExtra(EXTRA_PASS)
        }
        return intent
    }

    /**
     * Сериализация снимка в JSON для хранилища (формат версии
     * [STORE_VERSION]). Это НЕ транспорт Intent'а ([writeTo]).
     */
    internal fun encodeForStore(): String =
        JSONObject().apply {
            // Any version other than the integer STORE_VERSION makes decodeFromStoreChecked return
            // null.
            put(F_VERSION, STORE_VERSION)
            put(F_MODE, mode.name)
            put(F_BIND_ADDRESS, bindAddress)
            put(F_PORT, port)
            put(F_AUTH_ENABLED, authEnabled)
            // The user and pass keys are omitted entirely when there is no pair. On read, their
            // presence outside share-by-auth mode rejects the record.
            credentials?.let {
                put(F_USER, it.user)
                put(F_PASS, it.pass)
            }
        }.toString()

    /**
     * writeTo and fromIntent share these keys. Both sides must change together, or fromIntent
     * returns null.
     */
    companion object {
        const val EXTRA_MODE = "lift_snapshot_mode"
        const val EXTRA_BIND_ADDRESS = "lift_snapshot_bind_address"
        const val EXTRA_PORT = "lift_snapshot_port"
        const val EXTRA_AUTH_ENABLED = "lift_snapshot_auth_enabled"
        const val EXTRA_USER = "lift_snapshot_user"
        const val EXTRA_PASS = "lift_snapshot_pass"

        /** Единственная версия формата store-записи. */
        private const val STORE_VERSION = 1
        // These field names are the stored format. Renaming one makes records that are already
        // saved decode to null, because the missing field fails its check.
        private const val F_VERSION = "v"
        private const val F_MODE = "mode"
        private const val F_BIND_ADDRESS = "bind_address"
        private const val F_PORT = "port"
        private const val F_AUTH_ENABLED = "auth_enabled"
        private const val F_USER = "user"
        private const val F_PASS = "pass"

        /**
         * Снимок из ПЕРЕДАННЫХ значений настроек: в share-режиме по auth
         * пара раздачи валидируется [ProxyCredentials.validate], и при
         * отказе возвращается названный отказ
         * ([SnapshotRefused.InvalidCredentials]), а не снимок без пары.
         */
        fun fromValues(
            mode: ConnectionMode,
            bindAddress: String,
            port: Int,
            authEnabled: Boolean,
            user: String,
            pass: String,
        ): SnapshotBuild {
            // user and pass are validated only in share-by-auth mode and ignored otherwise. This
            // keeps the constructor's pair-iff-share-auth rule true, so construction here never
            // throws.
            val credentials =
                if (authEnabled && mode.hasShare) {
                    when (val v = ProxyCredentials.validate(user, pass)) {
                        is ProxyCredentials.Verdict.Valid -> v.credentials
                        is ProxyCredentials.Verdict.Invalid ->
                            return SnapshotRefused.InvalidCredentials
                    }
                } else {
                    null
                }
            return SnapshotBuild.Built(
                LiftSnapshot(
                    mode = mode,
                    bindAddress = bindAddress,
                    port = port,
                    authEnabled = authEnabled,
                    credentials = credentials,
                ),
            )
        }

        // Every value comes from one shareSettings read, so the snapshot is never a mix of two
        // settings states.
        fun fromSettings(ctx: Context): SnapshotBuild {
            val settings = SettingsStore.shareSettings(ctx)
            return fromValues(
                mode = settings.mode,
                bindAddress = settings.bindAddress,
                port = settings.port,
                authEnabled = settings.authEnabled,
                user = settings.user,
                pass = settings.pass,
            )
        }

        /**
         * Читает снимок из extras Intent'а. Возвращает null, если ключа
         * режима нет или значения некорректны.
         *
         * Non-String значения пары тоже считаются искажённым документом —
         * возвращают null, а НЕ ClassCastException.
         */
        fun fromIntent(intent: Intent?): LiftSnapshot? {
            // A null Intent or one without extras gives null rather than throwing.
            val extras = intent?.extras ?: return null
            if (!extras.containsKey(EXTRA_MODE)) return null
            val modeStr = extras.get(EXTRA_MODE) as? String
            val mode = modeStr?.let { ConnectionMode.parse(it) } ?: return null
            val bindAddress = extras.get(EXTRA_BIND_ADDRESS) as? String ?: return null
            // Only an Int extra is accepted, which matches what writeTo puts. A port of any other
            // type gives null.
            val port = extras.get(EXTRA_PORT) as? Int ?: return null
            val authEnabled = extras.get(EXTRA_AUTH_ENABLED) as? Boolean ?: return null
            val rawUser = extras.get(EXTRA_USER)
            val rawPass = extras.get(EXTRA_PASS)
            // These checks run before the casts in the next call, so those casts can never throw.
            if (rawUser != null && rawUser !is String) return null
            if (rawPass != null && rawPass !is String) return null
            return decode(mode, bindAddress, port, authEnabled, rawUser as String?, rawPass as String?)
        }

        /**
         * Живой снимок из хранилища. null — записи нет или она не
         * читается: любое отклонение формы — null, не исключение.
         */
        fun loadLive(ctx: Context): LiftSnapshot? =
            SettingsStore.liveLiftSnapshot(ctx)?.let(::decodeFromStore)

        internal fun decodeFromStore(encoded: String): LiftSnapshot? =
            try {
                // Only JSONException, thrown for text that is not a JSON object, is caught. Every
                // other malformed shape returns null from the checked decoder.
                decodeFromStoreChecked(JSONObject(encoded))
            } catch (e: JSONException) {
                null
            }

        private fun decodeFromStoreChecked(o: JSONObject): LiftSnapshot? {
            if (o.opt(F_VERSION) != STORE_VERSION) return null
            val mode = (o.opt(F_MODE) as? String)?.let(ConnectionMode::parse) ?: return null
            val bindAddress = o.opt(F_BIND_ADDRESS) as? String ?: return null
            // The port must decode as Int. Any other numeric or string type refuses the record.
            val port = o.opt(F_PORT) as? Int ?: return null
            val authEnabled = o.opt(F_AUTH_ENABLED) as? Boolean ?: return null
            // Non-String значение пары — искажённый документ → null (как
            // в fromIntent), а не ClassCastException.
            val user = if (o.has(F_USER)) (o.opt(F_USER) as? String ?: return null) else null
            // has() is true for an explicit JSON null too. opt then returns a non-String, so a
            // null pair field rejects the record instead of counting as absent.
            val pass = if (o.has(F_PASS)) (o.opt(F_PASS) as? String ?: return null) else null
            return decode(mode, bindAddress, port, authEnabled, user, pass)
        }

        /**
         * Общая проверка обеих форм (Intent-транспорт [fromIntent] и
         * store-запись): в share-режиме по auth отсутствующая, частичная
         * или невалидная пара — null; вне этого режима любая пара — тоже null.
         */
        private fun decode(
            mode: ConnectionMode,
            bindAddress: String,
            port: Int,
            authEnabled: Boolean,
            user: String?,
            pass: String?,
        ): LiftSnapshot? {
            val credentials: ProxyCredentials? =
                if (authEnabled && mode.hasShare) {
                    // A partial pair, with only user or only pass present, is treated as corrupt.
                    if (user == null || pass == null) {
                        return null
                    } else {
                        // The pair is validated again on read, so transported or stored values get
                        // the same check as fromValues.
                        when (val v = ProxyCredentials.validate(user, pass)) {
                            is ProxyCredentials.Verdict.Valid -> v.credentials
                            is ProxyCredentials.Verdict.Invalid -> return null
                        }
                    }
                } else {
                    // Пара вне share-режима по auth — искажённый документ.
                    if (user != null || pass != null) return null
                    null
                }
            // The branches above guarantee a pair exactly when authEnabled && mode.hasShare, so
            // this constructor cannot throw.
            return LiftSnapshot(
                mode = mode,
                bindAddress = bindAddress,
                port = port,
                authEnabled = authEnabled,
                credentials = credentials,
            )
        }
    }
}
