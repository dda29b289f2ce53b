/*
 * Holds fixed lists of Android package names and network domains, together with one predicate over
 * package names. PACKAGES pairs each package name with a display label, and PACKAGE_NAMES is
 * derived from it. AUTO_BYPASS_EXCLUDE is read only by isRuAutoBypass, which returns true for any
 * package starting with "ru." unless that set holds it. The two domain lists stand apart from the
 * package data and are only declared here. Every member is a read-only val built once, when the
 * object is first accessed, so nothing changes after that.
 */
package com.drarano

/**
 * Whitelist of Russian apps.
 */
object RussianWhitelist {

    /** List of (packageName, displayName) pairs */
    val PACKAGES: List<Pair<String, String>> = listOf(
        // ── Госуслуги и государственные ──
        "ru.rostel" to "Госуслуги",
        "ru.gosuslugi.goskey" to "Госключ",
        "ru.oneme.app" to "Макс (ВКонтакте)",
        "ru.fns.lkfl" to "Налоги ФНС России",
        "ru.mos.app" to "Mos.ru",
        "com.octopod.russianpost.client.android" to "Почта России",
        "ru.crptech.mark" to "Честный ЗНАК",
        "ru.gosuslugi.auto" to "Госуслуги Авто",
        "ru.gosuslugi.culture" to "Госуслуги Культура",
        "ru.gosuslugi.pos" to "Госуслуги Решаем вместе",
        "ru.gosuslugi.school" to "Госуслуги Моя школа",
        "ru.rtlabs.mobile.ebs.gosuslugi.android" to "Госуслуги Биометрия",
        "ru.sigma.gisgkh" to "Госуслуги Дом",
        "com.gnivts.selfemployed" to "Мой налог",
        "ru.gnivc.lkip" to "Личный кабинет предпринимателя",

        // ── Маркетплейсы ──
        "ru.ozon.app.android" to "Ozon",
        "com.wildberries.ru" to "Wildberries",
        "com.avito.android" to "Авито",
        "ru.megamarket.marketplace" to "СберМегаМаркет",
        "ru.aliexpress.buyer" to "AliExpress (сборка RU)",
        "com.kazanexpress.ke_app" to "Магнит Маркет",
        "com.notissimus.allinstruments.android" to "ВсеИнструменты",
        "com.lamoda.lite" to "Lamoda",
        "ru.ozon.select" to "Ozon Select",
        "ru.wildberries.wbcityshopping" to "WB City",

        // ── Яндекс ──
        "ru.yandex.taxi" to "Яндекс Go",
        "ru.yandex.yandexmaps" to "Яндекс Карты",
        "com.yandex.browser" to "Яндекс Браузер",
        "ru.yandex.searchplugin" to "Яндекс Старт",
        "com.yandex.searchapp" to "Яндекс (с Алисой)",
        "ru.yandex.music" to "Яндекс Музыка",
        "com.yandex.shedevrus" to "Шедеврум",
        "com.yandex.yamb" to "Яндекс Мессенджер",
        "ru.beru.android" to "Яндекс Маркет",
        "ru.yandex.disk" to "Яндекс Диск",
        "ru.yandex.mail" to "Яндекс Почта",
        "ru.yandex.yandexnavi" to "Яндекс Навигатор",

        // ── VK / Mail / Одноклассники ──
        "com.vkontakte.android" to "ВКонтакте",
        "ru.ok.android" to "Одноклассники",
        "ru.mail.mailapp" to "Почта Mail.ru",
        "ru.mail.cloud" to "Облако Mail (VK)",
        "ru.mail.search.electroscope" to "Маруся",

        // ── Дзен, 2ГИС ──
        "ru.zen.android" to "Дзен",
        "ru.dublgis.dgismobile" to "2ГИС",

        // ── Медиа / стриминг ──
        "ru.kinopoisk" to "КиноПоиск",
        "ru.rutube.app" to "RUTUBE",
        "ru.ivi.client" to "ivi",
        "ru.more.tv" to "more.tv",
        "ru.yandex.weatherplugin" to "Яндекс Погода",

        // ── Детский мир / Литрес ──
        "ru.detmir.dmbonus" to "Детский мир",
        "ru.litres.android" to "Литрес",
        "ru.litres.android.readfree" to "Литрес ReadFree",

        // ── Wink / RUTUBE – экосистемы ──
        "ru.rt.video.app.mobile" to "Wink",
        "ru.rutube.RutubeKids" to "RUTUBE Детям",
        "ru.rutube.studio" to "RUTUBE Studio",
        "ru.wink.music" to "Wink Музыка",

        // ── Банки ──
        "ru.sberbankmobile" to "Сбербанк Онлайн",
        "ru.sberbank_sbbol" to "СберБизнес",
        "ru.sberbank.sberpay" to "СберПэй",
        "com.idamob.tinkoff.android" to "Т-Банк (Тинькофф)",
        "ru.vtb24.mobilebanking.android" to "ВТБ Онлайн",
        "ru.alfabank.mobile.android" to "Альфа-Банк",
        "ru.gpbmobile.lk" to "ГПБ Мобайл (оператор)",
        "ru.gazprompay.android" to "Газпром Пэй",
        "ru.gazprombank.android.mobilebank.app" to "Газпромбанк",
        "ru.sberbank.sberkids" to "СберKids",
        // ── Ещё банки / финтех ──
        "ru.tinkoff.investing" to "Т-Инвестиции",
        "ru.raiffeisennews" to "Райффайзен Банк",
        "logo.com.mbanking" to "ПСБ (Промсвязьбанк)",
        "com.openbank" to "Банк Открытие",
        "ru.sovcomcard.halva.v1" to "Совкомбанк (Халва)",
        "ru.letobank.Prometheus" to "Почта Банк",
        "ru.mts.bank" to "МТС Банк",
        "ru.bankuralsib.mb.android" to "Уралсиб",
        "cz.bsc.rc" to "Ренессанс Банк",
        "ru.homecredit.mycredit" to "Хоум Банк",
        "ru.bspb" to "Банк Санкт-Петербург",
        "ru.rosbank.android" to "Росбанк",
        "ru.ozon.fintech.finance" to "Ozon Банк / Fintech",
        "ru.nspk.mirpay" to "Мир Pay",
        "ru.nspk.sbpay" to "СБПей",

        // ── Ритейл, доставка, сервис ──
        "com.ru.verniy" to "Верный",
        "com.ru.dixy" to "Дикси",
        "club.chizhik" to "Чижик",
        "com.yarche.app" to "Ярче Плюс",
        "ru.lenta.lentochka" to "Лента Онлайн",
        "ru.pyaterochka.app.browser" to "Пятёрочка",
        "ru.tander.magnit" to "Магнит",
        "ru.vkusvill" to "ВкусВилл",
        "ru.perekrestok.app" to "Перекрёсток",
        "ru.x5.key" to "X5 Ключ",
        "ru.x5.perekrestok.darkstore" to "Впрок",
        "com.deliveryclub" to "Деливери",
        "com.pizzafabrika.android" to "ПиццаФабрика",
        "com.appteka.lapy" to "Четыре Лапы",
        "ru.leroymerlin.mobile" to "Лемана Про",

        // ── Операторы связи ──
        "ru.beeline.services" to "билайн",
        "ru.megafon.mlk" to "МегаФон",
        "ru.mts.mymts" to "Мой МТС",
        "ru.tele2.mytele2" to "t2",

        // ── Коммьюнити / досуг ──
        "com.vk.im" to "VK Мессенджер",
        "com.vk.calls" to "VK Звонки",
        "com.vk.vkvideo" to "VK Видео",
        "com.vk.tv" to "VK Видео (Android TV)",
        "com.allgoritm.youla" to "Юла",
        "games.my.cloud" to "VK Play Cloud",
        "com.my.mygamesapp" to "VK Play",

        // ── Яндекс: ещё ──
        "com.yandex.yazeka" to "Алиса (Yandex AI)",
        "com.yandex.iot" to "Дом с Алисой",
        "com.yandex.bank" to "Яндекс Пэй",
        "com.yandex.lavka" to "Яндекс Лавка",
        "com.yandex.toloka.androidapp" to "Толока",
        "com.yandex.mobile.realty" to "Яндекс Недвижимость",

        // ── Стриминг / медиа ──
        "tv.okko.androidtv" to "Okko (Android TV)",
        "gpm.tnt_premier" to "PREMIER",
        "tv.lfstrm.smotreshka" to "Смотрёшка",
        "com.zvooq.openplay" to "Звук (СберЗвук)",
        "rtb.mobile.android" to "RUTUBE (сборка Play)",

        // ── B2B / корпоративные клиенты ──
        "com.bitrix24.android" to "Битрикс24",
        "com.bitrixsoft.otp" to "Битрикс24 OTP",
        "com.amocrm.amocrmv2" to "amoCRM",
        "com.kommo.mobile" to "Kommo (ex-amoCRM)",
        "com.lognex.moysklad.mobile" to "МойСклад",

        "com.jetradar" to "WayAway (Aviasales)",
        "com.alibaba.aliexpresshd" to "AliExpress (сборка global)",
        "goldapple.ru.goldapple.customers" to "Золотое Яблоко",

        "com.otkritie.daily" to "Открытие Daily",
        "com.dartit.RTcabinet" to "Мой Ростелеком",
        "com.programmisty.emiasapp" to "ЕМИАС.ИНФО",

        // ── Новости ──
        "ru.rbc.news.starter" to "РБК",
        "ru.ria.ria" to "РИА Новости",

        "ru.cian.main" to "Циан",
        "ru.hh.android" to "hh",
        "ru.tutu.tutu_emp" to "Туту",
        "ru.tutu.etrains" to "Туту. Электрички",
        "com.ncloudtech.cloudoffice" to "МойОфис Документы",

        "ru.rambler.mail" to "Рамблер/почта",

        "com.kms.free" to "Kaspersky",
        "ru.vk.store" to "RuStore",

        "com.vkusvill.courier" to "курьер ВкусВилл",
        "ru.dublgis.delo" to "2ГИС Дело",

        "ru.hh.employer.android" to "hh работодатель",

        "ru.ozon.seller_app" to "Ozon Seller"
    )

    /**
     * Keeps the package names in the same order as PACKAGES, duplicates included, and drops the
     * display labels. It must stay below PACKAGES, because property initializers run in textual
     * order. isRuAutoBypass never consults this list. For example, "ru.ozon.app.android" gives
     * true from its prefix alone, and "com.vkontakte.android" gives false even though it appears
     * here. "ru.fourpda.client" also gives false, because AUTO_BYPASS_EXCLUDE holds it. The prefix
     * check is case-sensitive and needs the dot, so "RU.x" and "rustore" do not match.
     */
    val PACKAGE_NAMES: List<String> = PACKAGES.map { it.first }

    // Packages excluded from auto-bypass even though they match the `ru.*` pattern.
    val AUTO_BYPASS_EXCLUDE: Set<String> = setOf(
        "ru.fourpda.client",
    )

    /**
     * Domains always routed via proxy.
     */
    val FORCE_PROXY_DOMAINS: List<String> = listOf(
        "4pda.to"
    )

    /**
     * Domains that always bypass the proxy.
     */
    val FORCE_DIRECT_DOMAINS: List<String> = listOf(
        "bitrix24.com", "bitrix24.net", "bitrix24.eu", "bitrix24.de", "bitrix24.es",
        "bitrix24.com.br", "bitrix24.fr", "bitrix24.it", "bitrix24.pl",
        "bitrix24.cn", "bitrix24.in", "bitrix24.id", "bitrix24.com.tr", "bitrix24.jp",
        "bitrix24.vn", "bitrix24.uk", "bitrix24.ae", "bitrix24.co",
        "bitrix24.mx", "bitrix.info",
        "habr.com", "habrastorage.org",
        // RU streaming
        "more.tv", "ivi.tv", "okkoapi.tv", "wink.am",
        "litres.com",
        // Travel booking portals
        "aeroflot.com", "pobeda.aero", "jetradar.com", "hotellook.com",
        // RU weather providers
        "gismeteo.com", "gismeteo.net", "gismeteo.by", "gismeteo.st",
        "meteofor.com", "meteofor.st",
        "1c-dn.com", "1ci.com"
    )

    /**
     * True for `ru.*` packages that are not listed in [AUTO_BYPASS_EXCLUDE].
     */
    fun isRuAutoBypass(pkg: String): Boolean =
        pkg.startsWith("ru.") && pkg !in AUTO_BYPASS_EXCLUDE
}
