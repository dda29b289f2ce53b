/*
 * Collects a new config entry from imported text. The text is written to a file in the import
 * directory, only that file's path travels in the fragment arguments, and the sheet reads it back
 * and caches it. On first creation the name field is filled from the detected type of the text, or
 * from a name passed in. On Save the normalized text passes the TrustTunnel, subscription-scheme
 * and AmneziaVPN gates and a WireGuard conversion check, and the resulting ConfigEntry goes to
 * onSave. The carrier file is destroyed after a save and on a real dismissal, but kept across
 * configuration changes so a recreated sheet can read it again.
 */
package com.drarano.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.drarano.R
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.Engine
import com.drarano.parsing.AmneziaImportDiag
import com.drarano.parsing.AmneziaImportName
import com.drarano.parsing.AmneziaLinkUnwrap
import com.drarano.parsing.AmneziaUnwrapOutcome
import com.drarano.parsing.AmneziaUnwrapReason
import com.drarano.parsing.AwgToMihomoConverter
import com.drarano.parsing.ImportTextNormalize
import com.drarano.parsing.TrustTunnelImportDecision
import com.drarano.parsing.TrustTunnelImportGate
import com.drarano.parsing.TrustTunnelRejectReason
import java.io.File
import java.net.URLDecoder

/**
 * Bottom sheet to add a new config entry.
 *
 * Auto-detects config type, suggests a name and picks the engine for the entry.
 */
class AddConfigBottomSheet : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "add_config"
        /**
         * ARG_CARRIER holds the absolute carrier path and ARG_NAME an optional suggested name;
         * both are written by newInstance and read back through carrierPath and prefillName.
         */
        private const val ARG_NAME    = "name"
        private const val ARG_CARRIER = "carrier"

        /**
         * Content arrives through an app-private carrier file (see
         * [com.drarano.engine.DocumentCarrier]); only its path is put into the arguments.
         */
        fun newInstance(
            context: Context,
            content: String,
            suggestedName: String? = null,
        ): AddConfigBottomSheet {
            // The carrier is placed in the import directory under the application's filesDir, the
            // same directory that readContentOrNull and destroyCarrierOf re-derive, so their
            // containment checks accept it.
            val dir = com.drarano.engine.DocumentCarrier.importDir(
                context.applicationContext.filesDir,
            )
            // Content is encoded as UTF-8 here and decoded as UTF-8 in readContentOrNull; both
            // sides must keep the same charset.
            val carrier = com.drarano.engine.DocumentCarrier.materialize(
                dir,
                "add",
                content.toByteArray(Charsets.UTF_8),
            )
            return AddConfigBottomSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_CARRIER, carrier.absolutePath)
                    // suggestedName is stored only when non-null, so prefillName returns null
                    // rather than an empty string when no name was given.
                    if (suggestedName != null) putString(ARG_NAME, suggestedName)
                }
            }
        }

        /**
         * Tear down the import carrier owned by [sheet].
         *
         * The path is re-derived from [sheet]'s own `ARG_CARRIER` argument and the
         * file is only removed when it lies inside `importDir(context.filesDir)`.
         */
        internal fun destroyCarrierOf(context: Context, sheet: AddConfigBottomSheet) {
            // A sheet whose arguments carry no carrier path returns here and nothing is destroyed.
            val path = sheet.arguments?.getString(ARG_CARRIER) ?: return
            val dir = com.drarano.engine.DocumentCarrier.importDir(
                context.applicationContext.filesDir,
            )
            val carrier = File(path)
            // A path outside the import directory is left in place, so a changed argument cannot
            // make this remove any other file.
            if (com.drarano.engine.DocumentCarrier.isInside(dir, carrier)) {
                com.drarano.engine.DocumentCarrier.destroy(carrier)
            }
        }

        /**
         * Сообщение для отказа импорта ссылки AmneziaVPN.
         */
        internal fun amneziaRejectMessage(reason: AmneziaUnwrapReason): String = when (reason) {
            // The when is exhaustive, so each new AmneziaUnwrapReason needs a fixed message here
            // before this compiles.
            AmneziaUnwrapReason.MALFORMED_ENVELOPE ->
                "Ссылка AmneziaVPN повреждена и не читается"
            AmneziaUnwrapReason.MALFORMED_PAYLOAD ->
                "Содержимое ссылки AmneziaVPN повреждено или слишком велико"
            AmneziaUnwrapReason.MALFORMED_DOCUMENT ->
                "Ссылка AmneziaVPN несёт повреждённый документ конфигурации"
            AmneziaUnwrapReason.UNSUPPORTED_CONTAINER ->
                "Тип подключения в этой ссылке AmneziaVPN приложением не поддерживается"
            AmneziaUnwrapReason.NO_CONFIG_IN_CONTAINER ->
                "В ссылке AmneziaVPN нет готовой конфигурации"
            AmneziaUnwrapReason.CONFIG_NOT_USABLE ->
                "Конфигурация из ссылки AmneziaVPN непригодна для подключения"
        }

        /**
         * Автоматическое имя импорта TrustTunnel: непустые remarks разобранной
         * ссылки, иначе — нейтральное "TrustTunnel".
         */
        fun suggestTrustTunnelName(content: String): String =
            runCatching {
                // The input is trimmed before parsing; a parser exception, a null result or blank
                // remarks all fall through to the fixed name.
                com.drarano.parsing.XrayLinkParser.parse(content.trim())
                    ?.remarks
                    ?.takeIf { it.isNotBlank() }
            }
                .getOrNull()
                ?: "TrustTunnel"

        /**
         * Content, type and engine of an entry unwrapped from an AmneziaVPN link.
         */
        internal data class AmneziaEntryFields(
            val content: String,
            val type: ConfigType,
            val engine: Engine,
        )

        /**
         * Type and engine are detected on the unwrapped config, not on the link, so a link
         * carrying a WireGuard .conf becomes RAW_CONFIG with MIHOMO.
         */
        internal fun amneziaEntryFields(unwrappedText: String): AmneziaEntryFields {
            val type = detectType(unwrappedText)
            return AmneziaEntryFields(
                content = unwrappedText,
                type = type,
                engine = detectEngine(unwrappedText, type),
            )
        }

        internal fun detectEngine(content: String, type: ConfigType): Engine {
            // Only raw configs get a concrete engine; links and subscriptions keep AUTO.
            if (type != ConfigType.RAW_CONFIG) return Engine.AUTO
            val t = content.trim()
            // Checks run in order. A WireGuard .conf or text containing "proxies:" goes to MIHOMO.
            // JSON with "outbounds" goes to XRAY when it also has "protocol", otherwise to SINGBOX
            // when it has "type". A document holding both "protocol" and "type" is therefore XRAY.
            return when {
                AwgToMihomoConverter.isWgConf(t) -> Engine.MIHOMO
                t.contains("proxies:")             -> Engine.MIHOMO
                t.contains("\"protocol\"") &&
                    t.contains("\"outbounds\"")    -> Engine.XRAY
                t.contains("\"type\"") &&
                    t.contains("\"outbounds\"")    -> Engine.SINGBOX
                else                               -> Engine.AUTO
            }
        }

        /** Classifies imported text by its shape. */
        internal fun detectType(content: String): ConfigType {
            val t = content.trim()
            return when {
                // WireGuard .conf is stored as a raw config.
                AwgToMihomoConverter.isWgConf(t) -> ConfigType.RAW_CONFIG

                (t.startsWith("http://") || t.startsWith("https://")) &&
                    !t.contains("outbounds") && !t.contains("proxies:") ->
                    ConfigType.SUBSCRIPTION

                // startsWith tests the whole trimmed text, so only the leading scheme decides this
                // branch.
                t.startsWith("vless://")     ||
                t.startsWith("vmess://")     ||
                t.startsWith("ss://")        ||
                t.startsWith("trojan://")    ||
                t.startsWith("hysteria2://") ||
                t.startsWith("hy2://")       ||
                t.startsWith("wireguard://") ||
                t.startsWith("wg://")        ||
                t.startsWith("tt://")        ||
                // Ссылка AmneziaVPN импортируется как одиночная ссылка.
                AmneziaLinkUnwrap.isAmneziaLink(t) -> ConfigType.SINGLE_URL

                // This is reached only when no known scheme leads the text, so a multi-line JSON
                // or YAML body is RAW_CONFIG rather than a subscription.
                t.contains("\"outbounds\"") || t.contains("proxies:") ->
                    ConfigType.RAW_CONFIG

                t.lines().count { it.isNotBlank() } > 1 ->
                    ConfigType.SUBSCRIPTION

                else -> ConfigType.SINGLE_URL
            }
        }
    }

    /**
     * This throws with the given message when the arguments lack a carrier path; requireArguments
     * throws when there are no arguments at all.
     */
    private val carrierPath: String
        get() = checkNotNull(requireArguments().getString(ARG_CARRIER)) {
            "AddConfigBottomSheet создан без перевозчика — используйте newInstance()"
        }

    /**
     * Both caches live only as long as this fragment instance and are not saved in instance state,
     * so a recreated sheet reads the file and unwraps the link again.
     */
    private var contentCache: String? = null
    private var amneziaOutcomeCache: AmneziaUnwrapOutcome? = null

    /**
     * The cached outcome is returned whatever the argument, so every call must pass the same
     * normalized text. Both callers here normalize the same cached carrier content.
     */
    private fun amneziaOutcome(normalized: String): AmneziaUnwrapOutcome {
        amneziaOutcomeCache?.let { return it }
        return AmneziaLinkUnwrap.unwrap(normalized).also { amneziaOutcomeCache = it }
    }

    /**
     * Reads the carrier content, cached after the first successful read.
     *
     * Returns null when the file cannot be read or when the argument points
     * outside the import directory. Callers treat null as "nothing to save".
     */
    private fun readContentOrNull(): String? {
        // Only a successful read is cached; a null result is not stored, so the read is tried
        // again on the next call.
        contentCache?.let { return it }
        val dir = com.drarano.engine.DocumentCarrier.importDir(
            requireContext().filesDir,
        )
        val carrier = File(carrierPath)
        // The path is checked against the import directory before reading, so an argument pointing
        // elsewhere yields null rather than that file's bytes.
        if (!com.drarano.engine.DocumentCarrier.isInside(dir, carrier)) return null
        return runCatching {
            String(com.drarano.engine.DocumentCarrier.readBytes(carrier), Charsets.UTF_8)
        }.getOrNull()?.also { contentCache = it }
    }

    /** Re-derives the carrier only if it is still inside the import dir. */
    internal fun carrierFileOrNull(): File? {
        // This applies the same containment check as readContentOrNull but returns the File
        // without reading it.
        val dir = com.drarano.engine.DocumentCarrier.importDir(
            requireContext().filesDir,
        )
        val carrier = File(carrierPath)
        return if (com.drarano.engine.DocumentCarrier.isInside(dir, carrier)) {
            carrier
        } else {
            null
        }
    }

    /**
     * Routing through destroyCarrierOf applies its containment check; requireContext throws when
     * the fragment is detached.
     */
    private fun destroyCarrier() = destroyCarrierOf(requireContext(), this)

    private val prefillName: String?
        get() = arguments?.getString(ARG_NAME)

    private lateinit var etName: EditText
    private lateinit var tvType: TextView
    private lateinit var spinEngine: Spinner
    private lateinit var btnSave: Button

    /**
     * This is invoked once per successful save with the built entry, before the carrier is
     * destroyed and the sheet dismissed; when it is null the entry is dropped but the carrier is
     * still destroyed.
     */
    var onSave: ((ConfigEntry) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.bottom_sheet_add_config, container, false)

    override fun onStart() {
        super.onStart()
        // If the dialog is not a BottomSheetDialog or its sheet view is missing, the sheet's state
        // is left unchanged.
        val sheetDialog = dialog as? BottomSheetDialog ?: return
        val bottomSheet = sheetDialog.findViewById<View>(
            com.google.android.material.R.id.design_bottom_sheet,
        ) ?: return
        val behavior = BottomSheetBehavior.from(bottomSheet)
        // The sheet opens fully expanded, and skipCollapsed makes a drag-down hide it instead of
        // stopping at the collapsed height.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        etName      = view.findViewById(R.id.et_config_name)
        tvType      = view.findViewById(R.id.tv_detected_type)
        spinEngine  = view.findViewById(R.id.spin_engine)
        btnSave     = view.findViewById(R.id.btn_save_config)

        // The engine picker, its label and the detected-type text are hidden; save() still picks
        // the engine by detection.
        spinEngine.visibility = View.GONE
        view.findViewById<View>(R.id.tv_engine_label)?.visibility = View.GONE
        tvType.visibility = View.GONE

        // Read eagerly so a lost carrier is caught here, not at Save.
        // Null means the content is lost: dismiss instead of presenting a
        // name-only entry the user could not have meant to save.
        val content = readContentOrNull()
        if (content == null) {
            Toast.makeText(
                context,
                "Содержимое для добавления потеряно, откройте файл заново",
                Toast.LENGTH_LONG,
            ).show()
            dismiss()
            return
        }

        // On recreation the restored name is kept instead of being reset.
        if (savedInstanceState == null) {
            // A passed-in name wins over detection, except for AmneziaVPN links. Their name comes
            // from amneziaSuggestedName, which also takes the passed-in name into account.
            val prefill = prefillName
            val skipAutoName = prefill != null &&
                !AmneziaLinkUnwrap.isAmneziaLink(content.trim())
            if (skipAutoName) {
                etName.setText(prefill)
                etName.selectAll()
            } else {
                autoDetect(content)
            }
        }

        btnSave.setOnClickListener { save() }
    }

    /**
     * Only a blank name field is filled, so a name the user already typed is never overwritten.
     */
    private fun autoDetect(content: String) {
        val type = detectType(content)
        tvType.text = "Detected: $type"
        if (etName.text.isBlank()) {
            etName.setText(suggestName(content, type))
        }
        // The spinner is set only for a concrete engine, and the enum ordinal is used as the
        // position, so the spinner's item order must follow the Engine declaration order.
        val engine = detectEngine(content, type)
        if (engine != Engine.AUTO) {
            spinEngine.setSelection(engine.ordinal)
        }
    }

    /**
     * Subscriptions get an empty name, so the user must type one before save() accepts the entry.
     */
    private fun suggestName(content: String, type: ConfigType): String = when (type) {
        ConfigType.SINGLE_URL -> {
            val normalized = ImportTextNormalize.normalize(content)
            when {
                AmneziaLinkUnwrap.isAmneziaLink(normalized) -> amneziaSuggestedName(normalized)
                normalized.startsWith("tt://") -> suggestTrustTunnelName(normalized)
                else -> {
                    val fragment = content.substringAfterLast('#', "").trim()
                    val fromFragment = if (fragment.isNotEmpty()) {
                        // A malformed percent escape makes decode throw, and the undecoded
                        // fragment is used instead.
                        runCatching { URLDecoder.decode(fragment, "UTF-8") }.getOrDefault(fragment)
                    } else {
                        ""
                    }
                    fromFragment.ifEmpty {
                        content.substringBefore('@').substringAfter("://").take(20)
                    }
                }
            }
        }
        ConfigType.RAW_CONFIG -> when {
            AwgToMihomoConverter.isWgConf(content.trim()) ->
                content.lines()
                    .firstOrNull { it.trim().startsWith("Endpoint", ignoreCase = true) }
                    ?.substringAfter('=')?.trim()?.substringBefore(':')?.take(30)
                    ?: "WireGuard"
            content.contains("proxies:") -> "Mihomo Config"
            else -> "Конфигурация"
        }
        ConfigType.SUBSCRIPTION -> ""
    }

    private fun save() {
        // The normalized text drives every check below and is what gets stored when no AmneziaVPN
        // config is unwrapped; an unreadable or empty carrier closes the sheet.
        val content = readContentOrNull()?.let { ImportTextNormalize.normalize(it) }
        if (content.isNullOrEmpty()) {
            Toast.makeText(
                context,
                "Содержимое для добавления потеряно, откройте файл заново",
                Toast.LENGTH_LONG,
            ).show()
            dismiss()
            return
        }
        val type = detectType(content)

        // The gates run in a fixed order: TrustTunnel, then the subscription-only scheme check,
        // then AmneziaVPN. The first rejection shows a message and returns, leaving the sheet open
        // and the carrier kept.
        val trustTunnelDecision = TrustTunnelImportGate.evaluate(content)
        when (trustTunnelDecision) {
            is TrustTunnelImportDecision.Reject -> {
                // Отклоняем явно, а не сохраняем мусор.
                Toast.makeText(
                    context,
                    trustTunnelRejectMessage(trustTunnelDecision.reason),
                    Toast.LENGTH_LONG,
                ).show()
                return
            }
            is TrustTunnelImportDecision.Accept ->
                // Лишние адреса отбрасываются — пользователь должен это увидеть.
                if (trustTunnelDecision.multiAddressTruncated) {
                    Toast.makeText(
                        context,
                        "Ссылка содержит несколько адресов — используется только первый",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            TrustTunnelImportDecision.NotTrustTunnel -> Unit
        }

        // A subscription-only scheme is refused before anything is saved.
        com.drarano.SubscriptionSchemeGate.refusalOrNull(content)?.let { refusal ->
            Toast.makeText(context, refusal, Toast.LENGTH_LONG).show()
            return
        }

        // This reuses the outcome that amneziaSuggestedName cached when it unwrapped the same text
        // during auto-detection.
        val amneziaOutcome = amneziaOutcome(content)
        if (amneziaOutcome is AmneziaUnwrapOutcome.Reject) {
            // Only the reason enum is passed to the diagnostics record, not the link text.
            AmneziaImportDiag.recordRefusal(amneziaOutcome.reason)
            Toast.makeText(
                context,
                amneziaRejectMessage(amneziaOutcome.reason),
                Toast.LENGTH_LONG,
            ).show()
            return
        }

        // The name check comes after the gates, so a rejected link is reported even when the name
        // field is empty.
        val name = etName.text.toString().trim()
        if (name.isEmpty()) {
            etName.error = "Введите название"
            etName.requestFocus()
            return
        }

        // This is non-null only when the text was an AmneziaVPN link that unwrapped to a config;
        // NotAmneziaLink and Reject both leave it null.
        val amneziaEntryFields = (amneziaOutcome as? AmneziaUnwrapOutcome.Accept)
            ?.config
            ?.let { amneziaEntryFields(it) }

        // A plain WireGuard .conf must convert cleanly before it is saved.
        if (amneziaEntryFields == null && AwgToMihomoConverter.isWgConf(content)) {
            // The conversion result is discarded; the call only proves that the text parses, and
            // any exception aborts the save with its message. Unwrapped AmneziaVPN configs skip
            // this check.
            try {
                AwgToMihomoConverter.convert(content, "shimmer-peer")
            } catch (e: Exception) {
                Toast.makeText(context, "AWG parse error: ${e.message}", Toast.LENGTH_LONG).show()
                return
            }
        }

        // For an unwrapped link, engine, type and stored content all come from the inner config;
        // otherwise they come from the normalized text.
        val engine = amneziaEntryFields?.engine ?: detectEngine(content, type)

        val entry = ConfigEntry(
            name        = name,
            type        = amneziaEntryFields?.type ?: type,
            engine      = engine,
            rawContent  = amneziaEntryFields?.content ?: content,
        )
        onSave?.invoke(entry)
        // Destroy the carrier on the normal save path rather than relying on
        // onDismiss alone.
        destroyCarrier()
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Destroy the carrier only when the sheet is really going away, not on a
        // configuration change that recreates it.
        val activity = activity
        // Cleanup runs only when the activity is not changing configuration and is either still
        // alive or finishing; a detached fragment with a null activity skips it. After a save,
        // this tries to destroy the carrier a second time.
        if (activity != null &&
            !activity.isChangingConfigurations &&
            (!activity.isDestroyed || activity.isFinishing)
        ) {
            // A failure here must not abort the dismissal.
            runCatching { destroyCarrier() }
        }
        super.onDismiss(dialog)
    }

    /**
     * Имя записи из нормализованной ссылки AmneziaVPN; приоритет имени лежит в
     * [AmneziaImportName]. При отказе берётся непустое предложенное имя.
     */
    private fun amneziaSuggestedName(normalized: String): String =
        when (val outcome = amneziaOutcome(normalized)) {
            is AmneziaUnwrapOutcome.Accept ->
                AmneziaImportName.choose(outcome.description, prefillName, outcome.config)
            is AmneziaUnwrapOutcome.Reject -> prefillName?.trim()?.takeIf { it.isNotEmpty() }
            // A null choice, a rejection without a usable passed-in name, and NotAmneziaLink all
            // become "" through the trailing elvis.
            AmneziaUnwrapOutcome.NotAmneziaLink -> null
        } ?: ""

    /**
     * Сообщение для отказа импорта TrustTunnel — фиксированные строки, без
     * содержимого ввода.
     */
    private fun trustTunnelRejectMessage(reason: TrustTunnelRejectReason): String = when (reason) {
        // Each message is a fixed string that never includes the input; the exhaustive when needs
        // a message for every new reason.
        TrustTunnelRejectReason.MALFORMED_URI ->
            "Ссылка TrustTunnel повреждена или не распознана"
        TrustTunnelRejectReason.UNSUPPORTED_VERSION ->
            "Версия ссылки TrustTunnel не поддерживается этой версией приложения"
        TrustTunnelRejectReason.MISSING_REQUIRED_FIELD ->
            "В ссылке TrustTunnel отсутствуют обязательные поля"
        TrustTunnelRejectReason.VALUE_FORMAT_OR_LIMIT ->
            "Значение в ссылке TrustTunnel имеет недопустимый формат или превышает лимит"
        TrustTunnelRejectReason.UNSUPPORTED_BEHAVIOUR ->
            "Ссылка TrustTunnel требует поведение, которое приложение не может обеспечить безопасно"
        TrustTunnelRejectReason.SUBSCRIPTION_ENTRY_UNRECOGNIZED ->
            "Запись TrustTunnel не распознана"
    }
}
