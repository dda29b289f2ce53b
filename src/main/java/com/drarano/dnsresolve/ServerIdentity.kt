package com.drarano.dnsresolve

import android.net.SSLCertificateSocketFactory
import android.os.Build
import com.drarano.parsing.HostForm
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Идентификация имени сервера в TLS-рукопожатии.
 *
 * Ветка выбирается по уровню API:
 *  - [Branch.ENDPOINT_IDENTIFICATION] (API 24+), [EndpointIdentification] —
 *    штатная платформенная идентификация через
 *    `endpointIdentificationAlgorithm = "HTTPS"`;
 *  - [Branch.LEGACY_SOCKET_HOSTNAME] (API < 24), [LegacySocketHostname] —
 *    SNI через платформенную фабрику и отдельная именная сверка
 *    [HostnameVerifier] после рукопожатия.
 *
 * Ни на одной ветке проверка не ослабляется: при невыполненном контракте
 * бросается исключение и сокет закрывается.
 */
object ServerIdentity {

    /** Доступная ветка идентификации имени сервера. */
    enum class Branch {
        /** API < 24: SNI через платформенную фабрику, затем отдельная именная сверка. */
        LEGACY_SOCKET_HOSTNAME,

        /** API 24+: штатная эндпоинт-идентификация платформы (HTTPS). */
        ENDPOINT_IDENTIFICATION,
    }

    /** Результат применения типовой стратегии идентификации к сокету. */
    data class Prepared(
        /** Имя сервера передано провайдеру (SNI + подготовка идентификации). */
        val serverNameApplied: Boolean,
        /** Платформенная проверка сертификата по имени вооружена (HTTPS). */
        val platformVerificationArmed: Boolean,
    )

    /**
     * Точка применения и проверки идентификации имени. Реализация определяет
     * ветку: вооружает платформу до рукопожатия и проверяет результат после.
     */
    interface Identity {
        val branch: Branch

        /**
         * Подготовить сокет ДО рукопожатия: передать имя сервера и поднять
         * платформенную проверку по нему, если ветка это умеет.
         */
        fun prepare(socket: SSLSocket, serverName: String): Prepared

        /**
         * После [prepare] и рукопожатия: подтвердить, что контракт
         * проверки действительно выполнен. При невыполненном контракте —
         * исключение, а не молчаливое доверие.
         */
        @Throws(SSLPeerUnverifiedException::class)
        fun verify(socket: SSLSocket, serverName: String, prepared: Prepared)
    }

    /**
     * API 24+: штатная платформенная идентификация.
     *
     * Контракт:
     *  1. [prepare] ДО рукопожатия задаёт SNI через `SSLParameters.serverNames`
     *     и `endpointIdentificationAlgorithm = "HTTPS"`;
     *  2. после записи параметров читаем `SSLParameters` обратно и требуем
     *     `endpointIdentificationAlgorithm == "HTTPS"`. Если присваивание
     *     проигнорировано, [prepare] фиксирует это
     *     (`platformVerificationArmed = false`);
     *  3. [verify] после рукопожатия требует, чтобы проверка была вооружена
     *     и сессия валидна; [ServerIdentity.connect] дополнительно проверяет
     *     [Prepared.serverNameApplied].
     */
    object EndpointIdentification : Identity {
        override val branch = Branch.ENDPOINT_IDENTIFICATION

        override fun prepare(socket: SSLSocket, serverName: String): Prepared {
            val sslParams = socket.sslParameters
            // (1) SNI; ошибка отражается в `serverNameApplied`, а не бросается.
            val sniSet = runCatching {
                // SNIHostName throws on a name it cannot accept. That only clears sniSet, and
                // connect then stops before the handshake.
                sslParams.serverNames = listOf(SNIHostName(serverName))
            }.isSuccess

            // (2) Платформенная проверка по имени — HTTPS; результат читается обратно.
            sslParams.endpointIdentificationAlgorithm = ENDPOINT_IDENTIFICATION_ALGORITHM
            socket.sslParameters = sslParams
            // The whole parameter set is written back to the socket and then read again from it.
            // If the provider drops the algorithm, armed becomes false and verify refuses the
            // connection.
            val armed = socket.sslParameters.endpointIdentificationAlgorithm ==
                ENDPOINT_IDENTIFICATION_ALGORITHM

            return Prepared(
                serverNameApplied = sniSet,
                platformVerificationArmed = armed,
            )
        }

        @Throws(SSLPeerUnverifiedException::class)
        override fun verify(socket: SSLSocket, serverName: String, prepared: Prepared) {
            // (3a) Платформенная сверка не вооружена — проверку не считаем выполненной.
            if (!prepared.platformVerificationArmed) {
                // This branch never checks the name itself. It relies on the platform check armed
                // in prepare.
                throw SSLPeerUnverifiedException(
                    "проверка имени не вооружена (HTTPS), имя $serverName"
                )
            }
            // (3b) Сессия должна быть валидной после рукопожатия.
            val session = socket.session
            if (session == null || !session.isValid) {
                throw SSLPeerUnverifiedException("сессия невалидна: $serverName")
            }
        }
    }

    /**
     * API < 24: сертификат проверяется платформенной проверкой доверия, затем
     * именная сверка идёт **отдельным шагом**.
     *
     * 1. [prepare] передаёт SNI через [serverNameSetter] до рукопожатия;
     *    ошибка отражается в `serverNameApplied`.
     * 2. После рукопожатия [verify] проверяет валидность сессии и зовёт
     *    `HostnameVerifier.verify(serverName, session)`.
     *
     * Defaults: [verifier] — платформенный
     * [HttpsURLConnection.getDefaultHostnameVerifier], [serverNameSetter] —
     * [PlatformServerNameSetter] (`SSLCertificateSocketFactory.setHostname`).
     */
    class LegacySocketHostname(
        private val verifier: HostnameVerifier =
            HttpsURLConnection.getDefaultHostnameVerifier(),
        private val serverNameSetter: ServerNameSetter = PlatformServerNameSetter,
    ) : Identity {
        override val branch = Branch.LEGACY_SOCKET_HOSTNAME

        override fun prepare(socket: SSLSocket, serverName: String): Prepared {
            // (1) SNI через сеттер; ошибка управляет `serverNameApplied` через
            // runCatching — [prepare] не бросает.
            val sniSet = runCatching {
                serverNameSetter.apply(socket, serverName)
            }.isSuccess
            // (2) именная сверка — после рукопожатия в [verify];
            // [prepare] оставляет платформу нетронутой.
            return Prepared(
                serverNameApplied = sniSet,
                platformVerificationArmed = false,
            )
        }

        @Throws(SSLPeerUnverifiedException::class)
        override fun verify(socket: SSLSocket, serverName: String, prepared: Prepared) {
            val session = socket.session
            if (session == null || !session.isValid) {
                throw SSLPeerUnverifiedException("сессия невалидна: $serverName")
            }
            // Именная сверка — завершающий шаг контракта рукопожатия.
            if (!verifier.verify(serverName, session)) {
                throw SSLPeerUnverifiedException(
                    "сертификат предъявлен не для имени ${serverName}"
                )
            }
        }
    }

    /**
     * Установщик SNI для [LegacySocketHostname]; по умолчанию —
     * [PlatformServerNameSetter].
     */
    interface ServerNameSetter {
        fun apply(socket: SSLSocket, serverName: String)
    }

    /** Platform-default [ServerNameSetter]: `SSLCertificateSocketFactory.setHostname`. */
    object PlatformServerNameSetter : ServerNameSetter {
        override fun apply(socket: SSLSocket, serverName: String) {
            // The cast fails if getDefault returns another factory type. error() then throws, and
            // prepare turns that into serverNameApplied = false.
            val factory = SSLCertificateSocketFactory.getDefault(0 /* handshakeTimeoutMillis */)
                as? SSLCertificateSocketFactory
                ?: error("платформенная фабрика не даёт механизма имени")
            factory.setHostname(socket, serverName)
        }
    }

    /** Стратегия идентификации для текущего [Build.VERSION.SDK_INT]. */
    fun current(): Identity = forBranch(branchFor(Build.VERSION.SDK_INT))

    /** Ветка, соответствующая уровню API. */
    fun branchFor(sdkInt: Int): Branch =
        if (sdkInt >= Build.VERSION_CODES.N) Branch.ENDPOINT_IDENTIFICATION
        else Branch.LEGACY_SOCKET_HOSTNAME

    /**
     * EndpointIdentification is one shared object, while the legacy branch gets a new instance
     * with the default verifier and setter on every call.
     */
    fun forBranch(branch: Branch): Identity = when (branch) {
        Branch.ENDPOINT_IDENTIFICATION -> ServerIdentity.EndpointIdentification
        Branch.LEGACY_SOCKET_HOSTNAME -> LegacySocketHostname()
    }

    /**
     * Единая точка правил ветки ([Identity.prepare] → рукопожатие → [Identity.verify]).
     *
     * [binder] задаёт крепление исходящего сокета к сети. [onSocketCreated]
     * получает и исходный сокет, и SSL-обёртку сразу после их создания.
     * При любой ошибке созданный сокет закрывается.
     */
    @Throws(IOException::class)
    fun connect(
        literal: String,
        port: Int,
        serverName: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        binder: NetworkBinder,
        identity: Identity = current(),
        socketFactory: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory,
        onSocketCreated: (Socket) -> Unit = {},
    ): SSLSocket {
        // A non-literal provider address fails here, before any socket exists, so nothing needs
        // closing.
        val address = HostForm.literalInetAddressOrNull(literal)
            ?: throw IllegalArgumentException("адрес провайдера не является литералом")
        val base = Socket()
        // The receiver gets the plain socket before bind and connect, so it holds it during every
        // blocking step. It is called again with the SSL wrapper once that exists.
        onSocketCreated(base)
        // После создания SSL-обёртки (autoClose) исходный сокет закрывается через неё.
        var baseOwned = false
        try {
            // Binding comes before connect, because after connecting the socket's route is already
            // fixed.
            binder.bind(base)
            base.soTimeout = readTimeoutMs
            base.connect(InetSocketAddress(address, port), connectTimeoutMs)
            val raw = socketFactory.createSocket(
                base, serverName, port, /* autoClose= */ true
            ) as SSLSocket
            // From here on, raw owns base through autoClose = true, so closing raw also closes
            // base. If createSocket throws, this flag is still false and the outer catch closes
            // base.
            baseOwned = true
            onSocketCreated(raw)
            try {
                // The read timeout is set on the wrapper too, so a stalled handshake or read times
                // out instead of blocking.
                raw.soTimeout = readTimeoutMs
                // SNI обязателен: без предъявленного имени рукопожатие не начинаем.
                val prepared = identity.prepare(raw, serverName)
                // This is checked before startHandshake, so without the name nothing is sent, and
                // the inner catch closes the wrapper.
                if (!prepared.serverNameApplied) {
                    throw SSLPeerUnverifiedException(
                        "имя адресата не предъявлено в рукопожатии: $serverName"
                    )
                }
                // The handshake is started explicitly so that verify runs before the caller sends
                // or reads any data.
                raw.startHandshake()
                // A verify failure leaves through the inner catch, so a returned socket has always
                // passed prepare's checks and verify.
                identity.verify(raw, serverName, prepared)
                return raw
            } catch (e: Throwable) {
                // Closing raw also closes base. The rethrown error then passes the outer catch
                // with baseOwned = true, so base is not closed twice.
                runCatching { raw.close() }
                throw e
            }
        } catch (e: Throwable) {
            // Only a socket not yet wrapped is closed here. Every failure, including Error, is
            // rethrown unchanged.
            if (!baseOwned) runCatching { base.close() }
            throw e
        }
    }

    /** Литеральное значение алгоритма эндпоинт-идентификации. */
    const val ENDPOINT_IDENTIFICATION_ALGORITHM = "HTTPS"
}
