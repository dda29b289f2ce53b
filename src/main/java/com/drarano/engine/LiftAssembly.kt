/*
 * Assembles the launch document for the chosen engine (sing-box, xray or mihomo) and packages it
 * as an Outcome that can be turned into a start Intent for TunVpnService. assemble first draws
 * test SOCKS credentials and moves their port away from listener ports declared in a raw document.
 * It then resolves the active profile and its parallel plan, falling back to the legacy path when
 * either lookup fails. Next it picks one of three routes: raw-document preparation,
 * native-document rewrite or a full build from the profile. A second document with sharing
 * suppressed is built when the connection mode shares access. sourcesFor binds every setting,
 * profile and asset lookup to the application context and the database.
 */
package com.drarano.engine

import android.content.Context
import android.content.Intent
import android.util.Log
import com.drarano.MihomoConfig
import com.drarano.SingboxConfig
import com.drarano.TunVpnService
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.ConnectionMode
import com.drarano.db.Engine
import com.drarano.db.SettingsStore
import com.drarano.db.profile.ParallelOutbounds
import com.drarano.db.profile.ProfileResolver
import com.drarano.db.profile.ProfileWithActions
import com.drarano.dto.DnsConfig
import com.drarano.dto.ProfileItem
import com.drarano.engine.raw.RawDocumentShape
import com.drarano.engine.raw.RawPrepState
import com.drarano.engine.raw.RawSingboxPrep
import com.drarano.engine.raw.RawXrayPrep
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Сборка документа подъёма для выбранного движка: вызов сборщика (или доставка готового
 * документа) и тест-вариант документа для режима общего доступа.
 */
object LiftAssembly {

    private const val TAG = "LiftAssembly"

    /** Статус для конфига, который движок mihomo не поддерживает. */
    const val MIHOMO_UNSUPPORTED =
        "Ошибка конфига: этот конфиг не поддерживается движком mihomo — " +
            "выберите другой движок или импортируйте конфиг mihomo/WireGuard"

    /** Статус для TrustTunnel-конфига, который не удалось сгенерировать (mihomo). */
    const val TRUSTTUNNEL_UNBUILDABLE =
        "Ошибка конфига: не удалось сгенерировать TrustTunnel-конфиг"

    /** Входные данные запуска: запись, выбранный движок, снимок рантайма. */
    data class Input(
        val entryId: Long,
        val entryName: String,
        val isAlive: Boolean,
        val rawEntry: ConfigEntry?,
        val profile: ProfileItem,
        val engine: Engine,
        val snapshot: LiftSnapshot,
        val shareSuppressed: Boolean,
    ) {
        init {
            // A non-null rawEntry of any other type makes construction throw
            // IllegalArgumentException. Every raw branch of assemble can therefore treat
            // rawContent as a raw document without checking the type again.
            require(rawEntry == null || rawEntry.type == ConfigType.RAW_CONFIG) {
                "сырая запись подъёма обязана быть RAW_CONFIG, а не ${rawEntry?.type}"
            }
        }

        // Keeps rawContent out of logs and crash reports.
        override fun toString(): String =
            "LiftAssembly.Input(entryId=$entryId, engine=$engine, raw=${rawEntry != null}, snapshot=$snapshot)"
    }

    /** Креды тестового лаунчера. */
    data class TestCreds(val port: Int, val user: String, val pass: String) {
        // The pass is a live SOCKS5 secret; it must not ride into debug logs or crash reports.
        override fun toString(): String = "TestCreds(port=$port, user=$user, pass=<set>)"
    }

    /**
     * Итог сборки: готовый документ, его тест-вариант и данные запуска, либо ошибка
     * со статусом для лаунчера.
     */
    sealed interface Outcome {
        /**
         * Built only by assemble. pathExtra holds the Intent extra name for the config path
         * ("config_path", "xray_config_path" or "mihomo_config_path"), but intent() does not set
         * it. variant is non-null only for sing-box and xray when sharing is active. rulesState is
         * non-null only when a raw prep produced one.
         */
        class Assembled(
            val engineName: String,
            val action: String,
            val pathExtra: String,
            val document: String,
            val variant: String?,
            val testCreds: TestCreds,
            val neighbors: ParallelOutbounds.GenericPlan?,
            val rulesState: RawPrepState?,
            private val entryId: Long,
            private val entryName: String,
            private val isAlive: Boolean,
        ) : Outcome {
            /**
             * Подъёмный [Intent] для [TunVpnService]: запись, тестовые креды и состояние
             * правил, если оно есть.
             */
            fun intent(ctx: Context): Intent = Intent(ctx, TunVpnService::class.java).apply {
                // The action comes from the engine branch in assemble, for example
                // com.drarano.START_SINGBOX, so one Intent shape serves all three engines.
                action = this@Assembled.action
                putExtra("entry_id", entryId)
                putExtra("entry_name", entryName)
                putExtra("is_alive", isAlive)
                putExtra("test_socks_user", testCreds.user)
                putExtra("test_socks_pass", testCreds.pass)
                putExtra("test_socks_port", testCreds.port)
                // The extra is set only when a raw sing-box or xray prep returned state. It is
                // passed in RawPrepState's wire form, so the receiver must decode it the same way.
                rulesState?.let { putExtra("rules_state", RawPrepState.wire(it)) }
            }

            // The document and test-document hold live credentials; keep them out of logs
            // and crash reports.
            override fun toString(): String =
                "LiftAssembly.Assembled(engine=$engineName, doc_bytes=${document.length}, creds=$testCreds)"
        }

        /**
         * text is shown to the launcher as is. It is either one of the fixed status strings, a
         * mihomo status, or "Ошибка конфига: " followed by the exception message.
         */
        data class Failure(val text: String) : Outcome
    }

    /** Источники настроек, профиля и среды для сборки. */
    interface Sources {
        /** Имя пакета приложения. */
        val packageName: String

        /** Корень приватных файлов (путь логов xray). */
        val logDir: String

        /** Креды тестового лаунчера этого запуска (порт-кандидат, случайные user и pass). */
        fun testCreds(): TestCreds

        /** Настройки обхода, читаются в момент сборки. */
        fun ruBypass(): Boolean

        /**
         * Like the other setting getters, this is read once per assemble call inside the engine
         * branch, so both the document and the variant see the same value.
         */
        fun lanBypass(): Boolean

        fun bypassSitesProxy(): Set<String>

        fun bypassSitesDirect(): Set<String>

        /**
         * Used only by the full build from a profile. The raw and native-rewrite paths take
         * customDnsOverride instead.
         */
        fun effectiveDns(): DnsConfig

        /**
         * null means no custom DNS is set, and the raw or native document keeps its own DNS.
         */
        fun customDnsOverride(): DnsConfig?

        /** Уровень log.loglevel для xray. */
        fun xrayLogLevel(): String

        /** Пути RU geoip/geosite ассетов sing-box. */
        fun singboxRuAssets(): Pair<String?, String?>

        /** Профиль с экшн-детьми режима; null = сборщику идти legacy-путём. */
        suspend fun activeProfile(): ProfileWithActions?

        /** Сосед-outbound'ы подъёма. */
        suspend fun parallelPlan(profile: ProfileWithActions): ParallelOutbounds.GenericPlan?

        /** rule_set'ы sing-box для профиля. */
        fun singboxRuleSets(
            profile: ProfileWithActions,
            geoipSrs: String?,
            geositeSrs: String?,
        ): List<SingboxGeoExporter.RuleSet>
    }

    /**
     * Вызов сборщика (или доставка готового документа) + тест-вариант, если документу нужен
     * блок общего доступа. Любая ошибка сборки — [Outcome.Failure] со статусом для лаунчера.
     */
    suspend fun assemble(input: Input, sources: Sources): Outcome {
        val engine = input.engine
        // Returns before any source is called, so an unresolved engine draws no credentials and
        // does not touch the database.
        if (engine == Engine.AUTO) return Outcome.Failure("Не удалось определить движок")
        // Set only for raw entries. Without one, no listener ports are declared and the candidate
        // port is passed on with an empty set.
        val shape = input.rawEntry?.let { RawDocumentShape.read(engine, it.rawContent) }
        // The shared variant is needed only in VPN_PROXY mode, and only when the launch itself is
        // not already share-suppressed. In that case the document is already the suppressed form.
        val share = input.snapshot.mode == ConnectionMode.VPN_PROXY && !input.shareSuppressed
        val creds0 = sources.testCreds()

        // Порт тестового лаунчера не должен совпасть с портами слушателей сырого документа.
        val declaredListenerPorts = shape?.declaredListenerPorts.orEmpty()
        // copy keeps the random user and pass and replaces only the port with the one
        // TestPortChooser.choose returns for the declared ports and the candidate.
        val creds = creds0.copy(port = TestPortChooser.choose(declaredListenerPorts, creds0.port))

        // Соседи режима. Любая ошибка ⇒ legacy-путь документа.
        var activeProfile: ProfileWithActions? = null
        // Stays null when there is no profile or when the plan lookup throws. The builders then
        // get no neighbour outbounds.
        var plan: ParallelOutbounds.GenericPlan? = null
        // Written from inside the raw build lambdas below. It stays null for mihomo and for
        // non-raw sources.
        var rulesState: RawPrepState? = null
        try {
            // A thrown error leaves activeProfile null, which is the legacy path for every
            // builder. Only coroutine cancellation escapes.
            activeProfile = sources.activeProfile()
        } catch (e: Exception) {
            // Cancellation must reach the caller's coroutine instead of being logged as a resolve
            // failure.
            if (e is CancellationException) throw e
            Log.w(TAG, "Profile resolve failed, falling back to legacy", e)
        }
        try {
            // Runs only with a resolved profile. A failure here keeps the profile but drops the
            // neighbours.
            plan = activeProfile?.let { sources.parallelPlan(it) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.w(TAG, "Parallel plan resolve failed", e)
        }

        // Every builder error inside this block, including the error() calls for Refused outcomes,
        // ends up as a Failure in the catch below.
        try {
            return when (engine) {
                Engine.SINGBOX -> {
                    // Rule sets exist only with a profile. The RU geoip/geosite paths are
                    // requested only when RU bypass is on, otherwise both are null.
                    val rulesets = activeProfile?.let { p ->
                        val (geoip, geosite) = if (sources.ruBypass()) sources.singboxRuAssets() else Pair(null, null)
                        sources.singboxRuleSets(p, geoip, geosite)
                    }.orEmpty()
                    val rawEntry = input.rawEntry
                    // build takes the shareSuppressed flag. It is called once with the input's
                    // flag for the document and, when share is true, again with true for the
                    // variant.
                    val build: (Boolean) -> String
                    if (rawEntry != null) {
                        // The settings are read here, outside the lambda, so both build calls see
                        // one consistent snapshot of them.
                        val dnsOverride = sources.customDnsOverride()
                        val ruBypass = sources.ruBypass()
                        val (geoip, geosite) = if (ruBypass) sources.singboxRuAssets() else Pair(null, null)
                        val lanBypass = sources.lanBypass()
                        val sitesProxy = sources.bypassSitesProxy()
                        val sitesDirect = sources.bypassSitesDirect()
                        build = { shareSuppressed ->
                            RawSingboxPrep.prepare(
                                rawEntry.rawContent,
                                RawSingboxPrep.Inputs(
                                    creds.port,
                                    creds.user,
                                    creds.pass,
                                    input.snapshot,
                                    shareSuppressed,
                                    activeProfile,
                                    sitesProxy,
                                    sitesDirect,
                                    ruBypass,
                                    lanBypass,
                                    geoip,
                                    geosite,
                                    rulesets,
                                    plan,
                                    dnsOverride,
                                ),
                            ).let {
                                when (it) {
                                    is RawSingboxPrep.Outcome.Prepared -> {
                                        // Only the call whose flag matches the input records
                                        // state. With shareSuppressed = false and share = true,
                                        // build(false) sets rulesState and build(true) leaves it
                                        // alone, so the variant never overwrites the launch state.
                                        if (shareSuppressed == input.shareSuppressed) rulesState = it.state
                                        it.document
                                    }
                                    is RawSingboxPrep.Outcome.Refused -> error(it.reason)
                                }
                            }
                        }
                    } else {
                        // The full build takes outbounds derived from the plan, while the raw prep
                        // above receives the plan itself. No plan gives an empty list.
                        val extraOutbounds = plan?.let { SingboxConfig.extraOutboundsFromPlan(it) }.orEmpty()
                        val ruBypass = sources.ruBypass()
                        val (geoip, geosite) = if (ruBypass) sources.singboxRuAssets() else Pair(null, null)
                        val lanBypass = sources.lanBypass()
                        val sitesProxy = sources.bypassSitesProxy()
                        val sitesDirect = sources.bypassSitesDirect()
                        // The full build always gets the effective DNS. The override-or-null form
                        // is used only for raw documents.
                        val dns = sources.effectiveDns()
                        val profile = input.profile
                        build = { shareSuppressed ->
                            SingboxConfig.buildTunFromProfile(
                                profile, sources.packageName, ruBypass, geoip, geosite, input.snapshot,
                                shareSuppressed, creds.user, creds.pass, creds.port, lanBypass,
                                sitesProxy, sitesDirect, activeProfile, extraOutbounds, rulesets, dns,
                            )
                        }
                    }
                    // Named arguments are evaluated in the order written. Document and variant are
                    // built before rulesState is read, so the state captured by build is already
                    // set. Moving rulesState above document would pass null.
                    Outcome.Assembled(
                        engineName = "singbox",
                        action = "com.drarano.START_SINGBOX",
                        pathExtra = "config_path",
                        document = build(input.shareSuppressed),
                        variant = if (share) build(true) else null,
                        testCreds = creds,
                        neighbors = plan,
                        rulesState = rulesState,
                        entryId = input.entryId,
                        entryName = input.entryName,
                        isAlive = input.isAlive,
                    )
                }
                Engine.XRAY -> {
                    // This is read for the raw and native paths. The full build below uses
                    // effectiveDns and ignores this value.
                    val dnsOverride = sources.customDnsOverride()
                    val rawEntry = input.rawEntry
                    val build: (Boolean) -> String
                    if (rawEntry != null) {
                        val ruBypass = sources.ruBypass()
                        val lanBypass = sources.lanBypass()
                        val sitesProxy = sources.bypassSitesProxy()
                        val sitesDirect = sources.bypassSitesDirect()
                        build = { shareSuppressed ->
                            RawXrayPrep.prepare(
                                rawEntry.rawContent,
                                RawXrayPrep.Inputs(
                                    creds.port,
                                    creds.user,
                                    creds.pass,
                                    input.snapshot,
                                    shareSuppressed,
                                    activeProfile,
                                    sitesProxy,
                                    sitesDirect,
                                    ruBypass,
                                    lanBypass,
                                    plan,
                                    dnsOverride,
                                ),
                            ).let {
                                when (it) {
                                    is RawXrayPrep.Outcome.Prepared -> {
                                        // This follows the same rule as sing-box: only the
                                        // launch-flag build records prep state, and the share
                                        // variant does not.
                                        if (shareSuppressed == input.shareSuppressed) rulesState = it.state
                                        it.document
                                    }
                                    is RawXrayPrep.Outcome.Refused -> error(it.reason)
                                }
                            }
                        }
                    } else if (input.profile.nativeXrayJson) {
                        // This branch is for profiles whose rawUri holds native xray JSON. The
                        // JSON is rewritten for TUN with the test SOCKS inbound and user site
                        // lists, and no RU or LAN bypass flags are passed to it.
                        val logDir = sources.logDir
                        val sitesProxy = sources.bypassSitesProxy()
                        val sitesDirect = sources.bypassSitesDirect()
                        val profile = input.profile
                        build = { shareSuppressed ->
                            XrayConfigBuilder.rewriteNativeJsonToTun(
                                nativeJson = profile.rawUri,
                                share = input.snapshot,
                                shareSuppressed = shareSuppressed,
                                logDir = logDir,
                                testSocksUser = creds.user,
                                testSocksPass = creds.pass,
                                testSocksPort = creds.port,
                                userSitesProxy = sitesProxy,
                                userSitesDirect = sitesDirect,
                                activeProfile = activeProfile,
                                parallelPlan = plan,
                                dnsOverride = dnsOverride,
                            )
                        }
                    } else {
                        val ruBypass = sources.ruBypass()
                        val lanBypass = sources.lanBypass()
                        val logDir = sources.logDir
                        // The stored log level is converted to xray's own log.loglevel form.
                        val xrayLogLevel = sources.xrayLogLevel()
                        val sitesProxy = sources.bypassSitesProxy()
                        val sitesDirect = sources.bypassSitesDirect()
                        // Outbounds and balancers both come from the same plan, and both are empty
                        // when no plan exists, so they stay consistent with each other.
                        val extraOutbounds = plan?.let { XrayConfigBuilder.extraOutboundsFromPlan(it) }.orEmpty()
                        val balancersJson = plan?.let { XrayConfigBuilder.balancersJsonFromPlan(it) }.orEmpty()
                        val dns = sources.effectiveDns()
                        val profile = input.profile
                        build = { shareSuppressed ->
                            XrayConfigBuilder.buildTunConfig(
                                profile, ruBypass = ruBypass, share = input.snapshot,
                                shareSuppressed = shareSuppressed, testSocksUser = creds.user, testSocksPass = creds.pass,
                                testSocksPort = creds.port, lanBypass = lanBypass,
                                logDir = logDir, logLevel = xrayLogLevel,
                                userSitesProxy = sitesProxy, userSitesDirect = sitesDirect,
                                activeProfile = activeProfile, extraOutbounds = extraOutbounds,
                                balancers = balancersJson, dns = dns,
                            )
                        }
                    }
                    // Xray uses its own action and config-path extra name, but the same
                    // credentials and neighbour fields as sing-box.
                    Outcome.Assembled(
                        engineName = "xray",
                        action = "com.drarano.START_XRAY_NOSOCKS",
                        pathExtra = "xray_config_path",
                        document = build(input.shareSuppressed),
                        variant = if (share) build(true) else null,
                        testCreds = creds,
                        neighbors = plan,
                        rulesState = rulesState,
                        entryId = input.entryId,
                        entryName = input.entryName,
                        isAlive = input.isAlive,
                    )
                }
                // Mihomo builds a single document: no variant is made and no raw prep runs, so
                // rulesState stays null. The plan is still reported as neighbours even though the
                // document does not use it.
                Engine.MIHOMO -> {
                    val rawEntry = input.rawEntry
                    // For raw entries an Unbuildable outcome returns its status directly, without
                    // the "Ошибка конфига" prefix added by the catch below.
                    val document = if (rawEntry != null) {
                        // Сырая запись: документ отдаёт MihomoLaunchDocument, сборщик не вызывается.
                        when (val out = MihomoLaunchDocument.forEntry(rawEntry)) {
                            is MihomoLaunchDocument.Outcome.Document -> out.yaml
                            is MihomoLaunchDocument.Outcome.Unbuildable -> return Outcome.Failure(out.status)
                        }
                    } else when {
                        // A native YAML profile has its rawUri wrapped as a proxy block as is. Any
                        // other non-raw profile reaches one of the two lines below.
                        input.profile.nativeMihomoYaml -> MihomoConfig.wrapProxyBlock(input.profile.rawUri)
                        // Без нативного YAML собирается только сгенерированный TrustTunnel-конфиг.
                        MihomoStartMode.isGeneratedTrustTunnel(input.profile) ->
                            MihomoUriConverter.trustTunnelYaml(input.profile, input.entryName)
                                ?.let { MihomoConfig.wrapProxyBlock("__mihomo__\n" + it) }
                                ?: return Outcome.Failure(TRUSTTUNNEL_UNBUILDABLE)
                        else -> return Outcome.Failure(MIHOMO_UNSUPPORTED)
                    }
                    // Sharing does not produce a variant here even in VPN_PROXY mode.
                    Outcome.Assembled(
                        engineName = "mihomo",
                        action = "com.drarano.START_MIHOMO_INPROC",
                        pathExtra = "mihomo_config_path",
                        document = document,
                        variant = null,
                        testCreds = creds,
                        neighbors = plan,
                        rulesState = rulesState,
                        entryId = input.entryId,
                        entryName = input.entryName,
                        isAlive = input.isAlive,
                    )
                }
                // This branch is not reached at runtime because of the early return at the top. It
                // repeats the same status text.
                Engine.AUTO -> Outcome.Failure("Не удалось определить движок")
            }
        } catch (e: Exception) {
            // Отмена корутины пробрасывается, а не превращается в Failure.
            if (e is CancellationException) throw e
            // The message is interpolated as is. For a Refused prep it is the refusal reason, and
            // a null message appears as the text null.
            return Outcome.Failure("Ошибка конфига: ${e.message}")
        }
    }

    /** Конкретные [Sources] для записи [entryId] на контексте приложения. */
    fun sourcesFor(ctx: Context, entryId: Long): Sources {
        // Every lookup below uses the application context, so the returned object keeps no
        // reference to ctx itself.
        val app = ctx.applicationContext
        return object : Sources {
            /**
             * These are getters, so each access reads the context again instead of caching the
             * value.
             */
            override val packageName get() = app.packageName
            override val logDir get() = app.filesDir.absolutePath

            /**
             * Each call returns fresh random values. assemble calls it once per launch, so the
             * document, the variant and the Intent share one set of credentials.
             */
            override fun testCreds(): TestCreds {
                val port = TestPortChooser.candidate()
                // The user is "t-" plus the first 8 characters of a random UUID, for example
                // t-1b4e28ba.
                val user = "t-" + UUID.randomUUID().toString().take(8)
                // A UUID string is 36 characters with 4 hyphens, so the password is always 32 hex
                // characters.
                val pass = UUID.randomUUID().toString().replace("-", "")
                return TestCreds(port, user, pass)
            }

            /**
             * Each setting is read from SettingsStore at call time, and nothing is cached in this
             * object.
             */
            override fun ruBypass() = SettingsStore.ruBypass(app)
            override fun lanBypass() = SettingsStore.lanBypass(app)
            override fun bypassSitesProxy() = SettingsStore.bypassSitesProxy(app)
            override fun bypassSitesDirect() = SettingsStore.bypassSitesDirect(app)
            override fun effectiveDns() = SettingsStore.effectiveDnsConfig(app)
            override fun customDnsOverride() = SettingsStore.customDnsOverrideOrNull(app)
            /**
             * The stored app log level is mapped to the level string xray expects.
             */
            override fun xrayLogLevel() = SettingsStore.toXrayLevel(SettingsStore.logLevel(app))

            /**
             * This delegates to TunVpnService's static helper that returns the RU geoip and
             * geosite asset paths, either of which may be null.
             */
            override fun singboxRuAssets(): Pair<String?, String?> =
                TunVpnService.extractSingboxRuAssetsStatic(app)

            /**
             * A null from resolve skips the cleaning step and yields null, which sends assemble
             * down the legacy path.
             */
            override suspend fun activeProfile(): ProfileWithActions? =
                ProfileResolver.resolve(AppDatabase.get(app), entryId)
                    ?.let { ProfileResolver.cleanForBundledRouting(app, it) }

            /**
             * The plan is computed from the database for the given profile. Exceptions propagate
             * to assemble, which logs them and continues without neighbours.
             */
            override suspend fun parallelPlan(profile: ProfileWithActions) =
                ParallelOutbounds.planGenericFor(AppDatabase.get(app), profile)

            /**
             * The geoip and geosite paths are null when RU bypass is off, because assemble passes
             * nulls in that case.
             */
            override fun singboxRuleSets(
                profile: ProfileWithActions,
                geoipSrs: String?,
                geositeSrs: String?,
            ) = SingboxGeoExporter.prepare(app, profile, geoipSrs, geositeSrs)
        }
    }
}
