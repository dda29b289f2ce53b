package com.drarano.dnsresolve

import com.drarano.engine.PreparedConfig

/**
 * Typed engine payload: the [engine] kind, the config [dialect] of the
 * document and its raw [text].
 *
 * The helpers below pair an engine with its matching dialect so the call
 * sites stay one-liners.
 */
data class LiftDocument(
  val engine: PreparedConfig.EngineKind,
  val dialect: ConfigDialect,
  val text: String,
) {
  /**
   * Only these factories pair each engine with its own dialect. The public constructor accepts any
   * engine together with any dialect.
   */
  companion object {
    fun mihomo(text: String) = LiftDocument(
      engine = PreparedConfig.EngineKind.MIHOMO,
      dialect = ConfigDialect.MIHOMO_YAML,
      text = text,
    )

    fun xray(text: String) = LiftDocument(
      engine = PreparedConfig.EngineKind.XRAY,
      dialect = ConfigDialect.XRAY_JSON,
      text = text,
    )

    /**
     * Sing-box document: recorded as [PreparedConfig.EngineKind.SINGBOX] with
     * the [ConfigDialect.SINGBOX_JSON] dialect.
     */
    fun singbox(text: String) = LiftDocument(
      engine = PreparedConfig.EngineKind.SINGBOX,
      dialect = ConfigDialect.SINGBOX_JSON,
      text = text,
    )
  }
}
