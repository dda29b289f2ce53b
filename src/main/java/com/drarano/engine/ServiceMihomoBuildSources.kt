package com.drarano.engine

import android.content.Context
import android.util.Log
import com.drarano.TunVpnService
import com.drarano.db.AppDatabase
import com.drarano.db.SettingsStore
import com.drarano.db.profile.ParallelOutbounds
import com.drarano.db.profile.ProfileResolver
import com.drarano.db.profile.ProfileWithActions
import com.drarano.dto.DnsConfig
import kotlinx.coroutines.runBlocking

/**
 * Контекстные источники сборки документа mihomo — настройки, БД и сервис.
 *
 * Читает настройки и БД блокирующе.
 *
 * @property service сервис, в рамках которого собирается документ
 * @property entryId идентификатор записи, чей активный профиль разворачивается
 */
internal class ServiceMihomoBuildSources(
    private val service: TunVpnService,
    private val entryId: Long,
) : MihomoBuildSources {

    /**
     * The service itself serves as the Context for the database and settings reads.
     */
    private val context: Context get() = service

    /**
     * Активный профиль, очищенный для встроенной маршрутизации. При ошибке — null,
     * и сборка откатывается на старый путь.
     */
    override fun activeProfile(): ProfileWithActions? =
        try {
            // Blocks the calling thread until the database lookup finishes. A null result from
            // resolve stays null and skips the cleaning step.
            val resolved = runBlocking { ProfileResolver.resolve(AppDatabase.get(context), entryId) }
            resolved?.let { ProfileResolver.cleanForBundledRouting(context, it) }
        } catch (e: Exception) {
            Log.w("MihomoDocumentBuild", "Profile resolve failed, falling back to legacy", e)
            null
        }

    /**
     * План параллельных исходящих. При ошибке — пустой план.
     */
    override fun parallelPlan(profile: ProfileWithActions?): ParallelOutbounds.Plan =
        try {
            runBlocking {
                profile?.let { ParallelOutbounds.planFor(AppDatabase.get(context), it) }
            } ?: ParallelOutbounds.Plan(emptyList())
        } catch (e: Exception) {
            Log.w("MihomoDocumentBuild", "Parallel outbounds planning failed", e)
            // With an empty plan, no parallel outbounds are added.
            ParallelOutbounds.Plan(emptyList())
        }

    override val preferIpv6Endpoint: Boolean get() = SettingsStore.preferIpv6Endpoint(context)

    /**
     * Every getter here re-reads settings or network state on each access. Two reads during one
     * build may therefore disagree.
     */
    override val networkHasIpv6Route: Boolean get() = service.ipv6RouteOn(service.livePhysicalNetwork())

    override val ruBypass: Boolean get() = SettingsStore.ruBypass(context)

    override val lanBypass: Boolean get() = SettingsStore.lanBypass(context)

    /** Обход «принудительно через прокси» / «принудительно напрямую» — собственные списки. */
    override val bypassSitesProxy: Set<String> get() = SettingsStore.bypassSitesProxy(context)

    override val bypassSitesDirect: Set<String> get() = SettingsStore.bypassSitesDirect(context)

    override val customDns: DnsConfig? get() = SettingsStore.customDnsOverrideOrNull(context)

    override val mihomoLogLevel: String get() = SettingsStore.toMihomoLevel(SettingsStore.logLevel(context))
}
