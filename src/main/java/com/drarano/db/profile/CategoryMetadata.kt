package com.drarano.db.profile

import android.content.Context
import android.util.Log
import org.json.JSONArray

/**
 * Справочник категорий из assets/category-metadata.json.
 *
 * Парсится лениво при первом обращении и кешируется как
 * [Map] категория (lowercase) → [Entry].
 */
object CategoryMetadata {

    private const val TAG = "CategoryMetadata"
    private const val ASSET_NAME = "category-metadata.json"

    /**
     * Запись категории.
     *
     * @property id название категории.
     * @property icon emoji-иконка категории (по умолчанию 📦).
     * @property description описание категории.
     * @property popular популярность — из поля `popular`, по ней идёт сортировка.
     * @property tags список тегов из поля `tags` (lowercase).
     * @property related ID других категорий — из поля `related`.
     * @property types типы категории из поля `types`.
     */
    data class Entry(
        val id: String,
        val icon: String,
        val description: String,
        val popular: Int,
        val tags: List<String>,
        val related: List<String>,
        val types: List<String>,
    )

    @Volatile
    private var loaded: Map<String, Entry>? = null

    /**
     * Дополнительный индекс — категории, сгруппированные по типу.
     * Строится вместе с [loaded] в [ensureLoaded]. Тип берётся из **первого**
     * элемента списка `types` каждой записи.
     */
    @Volatile
    private var byType: Map<String, List<Entry>>? = null

    /** Найти [Entry] по названию категории (регистронезависимо). */
    fun lookup(context: Context, categoryName: String): Entry? {
        ensureLoaded(context)
        return loaded?.get(categoryName.lowercase())
    }

    /** Все загруженные записи по убыванию популярности. */
    fun all(context: Context): List<Entry> {
        ensureLoaded(context)
        return loaded?.values?.sortedByDescending { it.popular } ?: emptyList()
    }

    /**
     * Записи, сгруппированные по типу.
     *
     * Возвращает [Map] `тип → список Entry`, отсортированный по убыванию популярности.
     * Тип берётся из `types.first()`, если поле пустое — запись отсутствует в этой
     * группировке (но доступна через [all]).
     *
     * Записи с типом `geo` (`types.first() == "geo"`) **исключены** из этого представления.
     */
    fun groupedByType(context: Context): Map<String, List<Entry>> {
        ensureLoaded(context)
        return byType ?: emptyMap()
    }

    /** Подпись для типа категории; если подписи нет — сам тип. */
    fun typeLabel(type: String): String = TYPE_LABELS[type] ?: type

    private fun ensureLoaded(context: Context) {
        // Double-checked locking: this first read skips the lock once loading has finished. It
        // relies on @Volatile so a fully built map becomes visible to other threads.
        if (loaded != null) return
        synchronized(this) {
            // Checked again under the lock because another thread may have finished loading while
            // this one waited.
            if (loaded != null) return
            val t0 = System.currentTimeMillis()
            val json = try {
                context.assets.open(ASSET_NAME).bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to read $ASSET_NAME from assets", e)
                // A read failure is stored as empty maps, not null, so later calls do not retry
                // and return empty results for the life of the process.
                loaded = emptyMap()
                byType = emptyMap()
                return
            }
            try {
                val arr = JSONArray(json)
                // Capacity is twice the entry count so the map stays under the default 0.75 load
                // factor without rehashing, e.g. 100 entries → 200 buckets.
                val map = HashMap<String, Entry>(arr.length() * 2)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // getString throws when "id" is missing. That aborts the whole parse, and the
                    // catch below leaves both maps empty, dropping entries already read.
                    val id = obj.getString("id")
                    val icon = obj.optString("icon", "📦")
                    val desc = obj.optString("description", "")
                    val popular = obj.optInt("popular", 0)
                    val tagsArr = obj.optJSONArray("tags") ?: JSONArray()
                    val tags = ArrayList<String>(tagsArr.length()).also { list ->
                        for (j in 0 until tagsArr.length()) {
                            list.add(tagsArr.optString(j).lowercase())
                        }
                    }
                    val relatedArr = obj.optJSONArray("related") ?: JSONArray()
                    val related = ArrayList<String>(relatedArr.length()).also { list ->
                        for (j in 0 until relatedArr.length()) {
                            list.add(relatedArr.optString(j))
                        }
                    }
                    val typesArr = obj.optJSONArray("types") ?: JSONArray()
                    val types = ArrayList<String>(typesArr.length()).also { list ->
                        for (j in 0 until typesArr.length()) {
                            list.add(typesArr.optString(j))
                        }
                    }
                    val e = Entry(
                        id = id,
                        icon = icon,
                        description = desc,
                        popular = popular,
                        tags = tags,
                        related = related,
                        types = types,
                    )
                    // Keys are lowercased to match lookup. Ids that differ only in case share a
                    // key, so the later entry replaces the earlier one.
                    map[id.lowercase()] = e
                }
                // The map is published only after every element has parsed, so readers never see a
                // partly filled map.
                loaded = map

                // byType — группируем Entry по первому типу, записи с типом geo исключены.
                byType = map.values
                    .filter { it.types.isNotEmpty() && it.types.first() != "geo" }
                    .groupBy { it.types.first() }
                    .mapValues { entry -> entry.value.sortedByDescending { it.popular } }

                Log.i(TAG, "Loaded ${map.size} entries in ${System.currentTimeMillis() - t0} ms")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse $ASSET_NAME", e)
                // After a parse failure both indexes are set empty together, matching the
                // read-failure path.
                loaded = emptyMap()
                byType = emptyMap()
            }
        }
    }

    /** Подписи к типам категорий. */
    private val TYPE_LABELS: Map<String, String> = mapOf(
        "social" to "Социальные сети",
        "messaging" to "Мессенджеры",
        "streaming" to "Стриминг",
        "music" to "Музыка",
        "games" to "Игры",
        "news" to "Новости",
        "tech" to "Технологии",
        "dev" to "Разработка",
        "cloud" to "Облачные сервисы",
        "ai" to "ИИ-сервисы",
        "ads" to "Реклама",
        "porn" to "18+",
        "torrent" to "Торренты",
        "shopping" to "Шопинг",
        "ecommerce" to "Маркетплейсы",
        "finance" to "Финансы",
        "search" to "Поиск",
        "email" to "Почта",
        "vpn" to "VPN",
        "security" to "Безопасность",
        "education" to "Образование",
        "art" to "Искусство",
        "maps" to "Карты",
        "cdn" to "CDN",
        "geo" to "Гео (страны)",
        "other" to "Прочее",
        "doc" to "Документация",
    )
}
