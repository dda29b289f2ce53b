/*
 * Connects the service to the document builder. A missing YAML fails with IllegalStateException.
 * The service and entry id become the build sources, and the test credentials become the listener.
 * The result is unwrapped through document().
 */
package com.drarano.engine

import com.drarano.TunVpnService

/**
 * Построение mihomo-документа для записи [entryId] из источников сервиса.
 */
internal fun TunVpnService.buildMihomoDocument(
    mihomoConfigYaml: String?,
    entryId: Long,
    creds: TunVpnService.TestCreds,
    snapshot: LiftSnapshot,
    shareSuppressed: Boolean,
): MihomoDocument {
    val yaml = checkNotNull(mihomoConfigYaml) { "конфиг mihomo не передан — запуск отменён" }
    return MihomoDocumentBuild.build(
        sources = ServiceMihomoBuildSources(this, entryId),
        baseYaml = yaml,
        listener = MihomoTestListener(
            port = creds.effectiveSocksPort,
            user = creds.user,
            pass = creds.pass,
        ),
        snapshot = snapshot,
        shareSuppressed = shareSuppressed,
    ).document()
}
