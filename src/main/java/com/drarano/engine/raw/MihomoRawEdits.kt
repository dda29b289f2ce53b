package com.drarano.engine.raw

/**
 * Правки raw-конфига поверх исходного текста: вставленное вписывается в существующий стиль документа
 * (блочный или flow), прочие байты не меняются. Структуру разбирает [YamlShape].
 */
object MihomoRawEdits {
  sealed interface Item {
    data class Token(val text: String) : Item
    /** Простой скаляр с символами `,[]{}`: в блоке пишется как есть, в flow кавычится. */
    data class Plain(val value: String) : Item
    data class Seq(val items: List<Item>) : Item
    /** `(ключ, тело)` в порядке документа - ключ скаляр, нечитаемая пара рушит весь разбор. */
    data class Map(val pairs: List<Pair<String, Item>>) : Item
  }

  sealed interface Insert {
    data class Done(val text: String) : Insert
    object Unparsable : Insert
    object NoKey : Insert
    object NotASequence : Insert
    data class Refused(val reason: String) : Insert
  }

  class InsertRefused(val reason: String) : IllegalStateException(reason)

  sealed interface Edit {
    data class Done(val text: String) : Edit
    data class Refused(val reason: String) : Edit
  }

  fun hasTopLevelSequence(doc: String, key: String): Boolean? {
    val tree = Tree.read(doc) ?: return null
    val map = tree.rootMap ?: return false
    val seq = map.get(key) as? YamlShape.Coll
    // Null means the document did not parse. False means there is no root map, no such key, or the
    // value is a map or scalar.
    return seq != null && !seq.isMap
  }

  /** Скаляры верхней последовательности в порядке документа. */
  fun topLevelScalars(doc: String, key: String): List<String>? {
    val tree = Tree.read(doc) ?: return null
    val seq = tree.rootMap?.get(key) as? YamlShape.Coll ?: return null
    if (seq.isMap) return null
    // Non-scalar items are skipped rather than failing.
    return seq.items.mapNotNull { it.text() }
  }

  /** Блок-карта как [Item], или null, если блок не разобрался, не карта или содержит узел с тегом коллекции. */
  fun itemOf(block: String): Item? {
    val coll = runCatching { YamlShape.read(block) }.getOrNull() as? YamlShape.Coll ?: return null
    return if (coll.isMap) itemOf(coll) else null
  }

  private fun itemOf(ref: YamlShape.Ref): Item? {
    return when (ref) {
      is YamlShape.Scalar -> {
        val tag = ref.tag
        when {
          tag != null -> {
            // A tagged scalar stays bare only if it is non-empty, single-line and free of flow
            // indicators; otherwise it is quoted.
            val body = if (ref.plain && ref.value.isNotEmpty() && ref.value.none { it == '\n' || it in ",[]{}" }) ref.value
            else quote(ref.value)
            Item.Token(tagText(tag) + " " + body)
          }
          ref.plain && '\n' !in ref.value -> when {
            // An empty plain scalar is written as "null", so an empty value keeps its meaning in
            // either style.
            ref.value.isEmpty() -> Item.Token("null")
            ref.value.any { it in ",[]{}" } -> Item.Plain(ref.value)
            else -> Item.Token(ref.value)
          }
          else -> Item.Token(quote(ref.value))
        }
      }
      is YamlShape.Coll -> when {
        // A tagged collection cannot be rendered, which makes the enclosing result null.
        ref.tag != null -> null
        ref.isMap -> Item.Map(ref.pairs().map { (k, v) ->
          val key = (k as? YamlShape.Scalar)?.let { keyScalar(it) } ?: return null
          key to (itemOf(v) ?: return null)
        })
        else -> Item.Seq(ref.items.map { itemOf(it) ?: return null })
      }
    }
  }

  /**
   * Добавить [items] в верхнюю последовательность [key] перед существующими, не трогая прочие
   * байты документа; [fillEmpty] разрешает заполнить пустое значение ключа (`key:`, `key: ~`, `key: null`).
   *
   * Если запись пустого значения не совпадает с самим значением (например, у него есть якорь или тег),
   * правка отказывается [Insert.Refused].
   */
  fun prepend(doc: String, key: String, items: List<Item>, fillEmpty: Boolean = false): Insert {
    val tree = Tree.read(doc) ?: return Insert.Unparsable
    val map = tree.rootMap ?: return Insert.Unparsable
    val (owner, keyIndex) = map.owner(key) ?: return Insert.NoKey
    // The key is looked up before this check, so an empty list still reports NoKey for a missing
    // key.
    if (items.isEmpty()) return Insert.Done(doc)
    val vIdx = keyIndex + 1
    val value = owner.items[vIdx]
    val valueSpan = owner.spans[vIdx]
    val keyRef = owner.items[keyIndex]
    val text = tree.text
    if (value is YamlShape.Scalar) {
      // Тип, а не содержимое: скаляр хранит значение без кавычек, `key: "~"` отличаем по стилю,
      // иначе заполнение стёрло бы намеренную строку.
      if (!fillEmpty || value.value !in NULLS || !value.plain) return Insert.NotASequence
      // The span differs from the scalar's own bounds when an anchor or tag is written with it;
      // replacing only the value would leave that decoration detached.
      if (valueSpan != YamlShape.Span(value.start, value.end)) return Insert.Refused(EDIT_UNAVAILABLE)
      // Only an empty block value becomes a block sequence. "~" and "null", or any flow owner, are
      // replaced in place by a flow list that keeps the anchor.
      val blockEmpty = value.value.isEmpty() && !owner.flow
      if (blockEmpty) {
        // Пустая блочная: перед заполнением гарантируем разделитель строк, иначе при `ключ:` без
        // перевода строки первый item приклеится к строке заголовка.
        val seam = seamAfterHeader(tree, keyRef)
        val prefix = text.substring(0, seam) + lineBreakAt(text, seam)
        val blocks = items.joinToString("") { renderBlock(it, indent = 2) }
        return Insert.Done(prefix + blocks + text.substring(seam))
      }
      val range = tree.range(valueSpan)
      val anchor = value.anchor
      val body = (if (anchor != null) "&$anchor " else "") + "[" + items.joinToString(", ") { renderFlow(it) } + "]"
      // For "key:" with an empty value at the colon, a space is added so the result reads "key:
      // [a]" rather than "key:[a]".
      val before = if (range.isEmpty() && range.first > 0 && text[range.first - 1] == ':') " " else ""
      return Insert.Done(text.substring(0, range.first) + before + body + text.substring(range.last + 1))
    }
    val seq = value as YamlShape.Coll
    if (seq.isMap) return Insert.NotASequence
    return if (seq.flow) {
      // Вставка сразу после `[`.
      val open = text.indexOf('[', tree.u(seq.start))
      if (open < 0) return Insert.NotASequence
      val insertAt = open + 1
      // An empty "[]" gets no separator, giving "[a]" rather than "[a, ]".
      val sep = if (seq.items.isEmpty()) "" else ", "
      Insert.Done(text.substring(0, insertAt) + items.joinToString(", ") { renderFlow(it) } + sep + text.substring(insertAt))
    } else {
      val dash = dashOf(tree, seq) ?: return Insert.NotASequence
      // The column of the first dash, so new items line up with the existing ones.
      val seqIndent = dash - tree.lineStart(dash)
      // Значение ключа корня, записанное сразу за ним, заполняется от конца заголовка; иначе — со строки первого дефиса.
      val seam = if (owner === map && valueSpan == YamlShape.Span(seq.start, seq.end)) seamAfterHeader(tree, keyRef)
      else tree.lineStart(dash)
      val prefix = text.substring(0, seam) + lineBreakAt(text, seam)
      // Новые элементы встают в колонку первого дефиса.
      val blocks = items.joinToString("") { renderBlock(it, indent = seqIndent) }
      Insert.Done(prefix + blocks + text.substring(seam))
    }
  }

  /** Перевод строки, если [at] не в начале строки; `\r\n`, если документ его использует. */
  private fun lineBreakAt(text: String, at: Int): String =
    if (at == 0 || text[at - 1] == '\n') "" else if ("\r\n" in text) "\r\n" else "\n"

  /**
   * Позиция за заголовком `key:`: после последнего перевода строки в пробельном хвосте за двоеточием,
   * иначе начало следующей строки.
   */
  private fun seamAfterHeader(tree: Tree, key: YamlShape.Ref): Int {
    val text = tree.text
    val colon = text.indexOf(':', tree.u(key.end))
    // If no colon follows the key, scanning starts at the key's end.
    val from = if (colon >= 0) colon else tree.u(key.end)
    var i = from + 1
    var between = -1
    // For "key:  \n  - a", the seam is right after the last newline in the whitespace run. Without
    // such a newline it is the start of the next line.
    while (i < text.length && text[i].isWhitespace()) {
      if (text[i] == '\n') between = i
      i++
    }
    if (between >= 0) return between + 1
    return tree.nextLineStart(from)
  }

  /** Позиция дефиса, стоящего непосредственно перед последовательностью, или null, если его нет. */
  private fun dashOf(tree: Tree, seq: YamlShape.Coll): Int? {
    val first = seq.spans.firstOrNull() ?: return null
    var j = tree.u(first.start) - 1
    val text = tree.text
    // Spaces and tabs between the dash and the first item are skipped.
    while (j >= 0 && (text[j] == ' ' || text[j] == '\t')) j--
    return if (j >= 0 && text[j] == '-') j else null
  }

  // ── сериализация ─────────────────────────────────────────────────────────────────────────────

  fun renderBlockItem(item: Item, dash: Int = 2): String = renderBlock(item, dash)

  /** Блочный элемент: первая строка начинается с дефиса, следующие пары карты — вровень с первой. */
  private fun renderBlock(item: Item, indent: Int): String {
    val pad = " ".repeat(indent)
    return when (item) {
      is Item.Map -> item.pairs.mapIndexed { i, (key, value) ->
        pad + (if (i == 0) "- " else "  ") + key + ":" + renderBlockValue(value, indent + 2)
      }.joinToString("")
      else -> pad + "- " + renderBlockValue(item, indent + 2).removePrefix(" ")
    }
  }

  /** Значение блочным стилем: скаляр на той же строке, непустая коллекция с новой строки глубже [indent]. */
  private fun renderBlockValue(item: Item, indent: Int): String = when (item) {
    is Item.Plain -> " " + item.value + "\n"
    is Item.Token -> " " + item.text + "\n"
    is Item.Seq -> if (item.items.isEmpty()) " []\n"
    else "\n" + item.items.joinToString("") { renderBlock(it, indent + 2) }
    is Item.Map -> if (item.pairs.isEmpty()) " {}\n"
    else "\n" + item.pairs.joinToString("") { (key, value) ->
      " ".repeat(indent + 2) + key + ":" + renderBlockValue(value, indent + 2)
    }
  }

  /** Flow-стиль: `[a, b]`, `{k: v}`. */
  private fun renderFlow(item: Item): String = when (item) {
    is Item.Token -> item.text
    // Простой скаляр кавычится, если без кавычек он читался бы иначе или ломал flow-синтаксис.
    is Item.Plain -> if (needsQuotes(item.value) || item.value.any { it in ",[]{}" }) quote(item.value) else item.value
    is Item.Seq -> "[" + item.items.joinToString(", ") { renderFlow(it) } + "]"
    is Item.Map -> "{" + item.pairs.joinToString(", ") { (key, value) -> "$key: ${renderFlow(value)}" } + "}"
  }

  private fun needsQuotes(value: String): Boolean = value.isEmpty() ||
    value.first() in "!&*{}[],#|>@`\"'%-?:" || ": " in value || " #" in value || value.endsWith(":") ||
    value != value.trim() || value.any { it < ' ' || it == '\u007f' || it in YAML_LINE_BREAKS }

  /** Ключ карты: тег и значение, закавыченное, если без кавычек оно читалось бы иначе. */
  private fun keyScalar(key: YamlShape.Scalar): String {
    val base = if (key.plain && !needsQuotes(key.value) && key.value.none { it in ",[]{}" }) key.value else quote(key.value)
    return key.tag?.let { "${tagText(it)} $base" } ?: base
  }

  /** Тег в записи YAML: стандартные сокращаются до `!!`, прочие глобальные пишутся как `!<...>`. */
  private fun tagText(tag: String): String = when {
    // For example, "tag:yaml.org,2002:str" becomes "!!str".
    tag.startsWith(YAML_TAG_PREFIX) -> "!!" + tag.removePrefix(YAML_TAG_PREFIX)
    !tag.startsWith("!") -> "!<$tag>"
    else -> tag
  }

  /** Скаляр в двойных кавычках с YAML-экранированием управляющих символов и разрывов строк. */
  private fun quote(v: String): String = buildString {
    append('"')
    for (c in v) when {
      c == '\\' -> append("\\\\")
      c == '"' -> append("\\\"")
      c == '\n' -> append("\\n")
      c == '\r' -> append("\\r")
      c == '\t' -> append("\\t")
      c == '\u0085' -> append("\\N")
      c == '\u2028' -> append("\\L")
      c == '\u2029' -> append("\\P")
      c >= ' ' && c != '\u007f' -> append(c)
      else -> { append("\\x"); append("%02x".format(c.code)) }
    }
    append('"')
  }

  /**
   * Убрать ключи `tun` (в корне и в картах, подмешанных через `<<`) и элементы `listeners` с
   * `type: tun`. Документ без них возвращается как есть.
   */
  fun removeTun(doc: String): Edit {
    val tree = Tree.read(doc) ?: return Edit.Done(doc)
    val map = tree.rootMap ?: return Edit.Done(doc)
    val cuts = buildList {
      // A root or merged key is cut together with its value, i..i+1. A listener item is cut alone,
      // i..i.
      for ((owner, i) in map.ownersOf("tun")) add(CutUnit(owner, i, i + 1))
      val listeners = map.get("listeners") as? YamlShape.Coll
      if (listeners != null && !listeners.isMap) {
        listeners.items.forEachIndexed { i, item ->
          if (item.isTunListener()) add(CutUnit(listeners, i, i))
        }
      }
    }
    return tree.cut(cuts)
  }

  /** Имя внешнего listener'а расширения. */
  private const val SHARE_LISTENER = "shimmer-external"

  /**
   * Правила, привязанные к tun-листенерам, распространить и на [SHARE_LISTENER]
   * (см. [MihomoRuleText.extendToShare]).
   */
  fun extendTunBindingsToShare(doc: String): Edit {
    val tree = Tree.read(doc) ?: return Edit.Done(doc)
    val map = tree.rootMap ?: return Edit.Done(doc)
    val owners = tunListenerNames(map)
    val rules = map.get("rules") as? YamlShape.Coll ?: return Edit.Done(doc)
    if (rules.isMap) return Edit.Done(doc)
    val edits = buildList {
      for ((i, item) in rules.items.withIndex()) {
        val rule = item as? YamlShape.Scalar ?: continue
        val text = MihomoRuleText.extendToShare(rule.value, owners, SHARE_LISTENER) ?: continue
        var new = text
        val detached = rules.spans[i] != YamlShape.Span(rule.start, rule.end)
        // Flow lists, quoted originals and values that would read differently when bare are
        // written double-quoted.
        if (rules.flow || !rule.plain || needsQuotes(new)) new = quote(new)
        if (detached) rule.tag?.let { new = "${tagText(it)} $new" }
        if (detached && rule.anchor != null) new = "&${rule.anchor} $new"
        // Хвостовые пробелы и переводы строки диапазона сохраняются, если среди них есть перевод строки.
        val span = tree.range(rules.spans[i])
        // Example: if the span text is "X\n  ", its tail "\n  " is kept after the new rule. A tail
        // of spaces only is dropped.
        var tail = tree.text.substring(span.first, span.last + 1)
        var cut = tail.length
        while (cut > 0 && (tail[cut - 1] == '\n' || tail[cut - 1] == '\r' || tail[cut - 1] == ' ')) cut--
        tail = tail.substring(cut)
        add(span to (new + if ('\n' in tail) tail else ""))
      }
    }
    return tree.replace(edits)
  }

  /** Имена tun-листенеров. */
  private fun tunListenerNames(map: YamlShape.Coll): Set<String> {
    val listeners = map.get("listeners") as? YamlShape.Coll ?: return emptySet()
    if (listeners.isMap) return emptySet()
    return listeners.items.filter { it.isTunListener() }
      .mapNotNull { (it as YamlShape.Coll).get("name")?.text() }
      .toCollection(linkedSetOf())
  }

  private fun YamlShape.Ref.isTunListener(): Boolean {
    val map = this as? YamlShape.Coll ?: return false
    if (!map.isMap) return false
    // A missing or non-scalar type gives null, which never equals "tun".
    return (map.get("type")?.text()).equals("tun", ignoreCase = true)
  }

  /**
   * Индексы ключа [key] в этой карте и в картах, подмешанных через `<<` (`<<: *alias` и `<<: [*a, *b]`).
   */
  private fun YamlShape.Coll.ownersOf(key: String): List<Pair<YamlShape.Coll, Int>> {
    val result = mutableListOf<Pair<YamlShape.Coll, Int>>()
    val seen = HashSet<YamlShape.Coll>()
    val pending = ArrayDeque<YamlShape.Coll>().apply { addLast(this@ownersOf) }
    while (pending.isNotEmpty()) {
      val map = pending.removeFirst()
      // The seen set stops a map merged more than once, or cyclically, from being visited again.
      // Non-map nodes are skipped.
      if (!map.isMap || !seen.add(map)) continue
      var i = 0
      // Items are walked as key/value pairs; an unpaired trailing item is ignored.
      while (i + 1 < map.items.size) {
        val k = map.items[i].text()
        if (k == key) result += map to i
        if (k == "<<") {
          val merged = map.items[i + 1] as? YamlShape.Coll
          if (merged != null) {
            if (merged.isMap) pending.addLast(merged)
            else merged.items.forEach { (it as? YamlShape.Coll)?.let(pending::addLast) }
          }
        }
        i += 2
      }
    }
    return result
  }

  const val EDIT_UNAVAILABLE =
    "конфиг записан так, что приложение не может подготовить его к этому режиму без повреждения документа"

  private class CutUnit(val owner: YamlShape.Coll, val from: Int, val to: Int)

  // Позиции парсер считает в кодпоинтах, а Kotlin-строки — в UTF-16 юнитах.
  // cpToUtf16[i] — UTF-16 смещение i-го кодпоинта.
  private class Tree(val text: String, val root: YamlShape.Ref) {
    /**
     * Parser positions are code points and String indices are UTF-16 units. For "a😀b" the table is
     * [0, 1, 3, 4]; the extra last slot maps the end position to text.length.
     */
    private val cpToUtf16: IntArray = IntArray(text.codePointCount(0, text.length) + 1).also { map ->
      var u = 0
      var cp = 0
      while (u < text.length) {
        map[cp++] = u
        u += Character.charCount(text.codePointAt(u))
      }
      map[cp] = text.length
    }

    /**
     * Out-of-range positions are clamped to 0..text.length rather than throwing.
     */
    fun u(cp: Int): Int = cpToUtf16[cp.coerceIn(0, cpToUtf16.size - 1)]
    /** Диапазон узла в UTF-16 индексах. */
    fun range(span: YamlShape.Span): IntRange = u(span.start) until u(span.end)

    val rootMap: YamlShape.Coll? get() = (root as? YamlShape.Coll)?.takeIf { it.isMap }

    fun lineStart(i: Int): Int = text.lastIndexOf('\n', i - 1) + 1
    fun nextLineStart(i: Int): Int = text.indexOf('\n', i).let { if (it < 0) text.length else it + 1 }
    /** Конец блочного узла, выровненный до начала строки. */
    private fun blockEnd(endCp: Int): Int {
      val end = u(endCp)
      if (end >= text.length) return text.length
      if (end > 0 && text[end - 1] == '\n') return end
      if (end > lineStart(end) && text.substring(lineStart(end), end).isBlank()) return lineStart(end)
      return nextLineStart(end)
    }

    /**
     * True only when one cut covers the whole decorated record [s, e).
     */
    private fun cutsOrphanAnAliasInside(cuts: List<IntRange>, s: Int, e: Int): Boolean =
      cuts.any { c -> !(s < c.first || e > c.last + 1) }
    /**
     * True when a cut contains the value's start offset s.
     */
    private fun cutsOrphanAnAliasTouches(cuts: List<IntRange>, s: Int, e: Int): Boolean =
      cuts.any { c -> !(s > c.last || c.first > s) }

    /**
     * true, если удаление задевает значение оформленного узла (запись которого шире самого значения,
     * например из-за якоря), не захватывая его запись целиком.
     */
    private fun cutsOrphanAnAlias(cuts: List<IntRange>): Boolean {
      val seen = HashSet<YamlShape.Coll>()
      val stack = ArrayDeque<YamlShape.Coll>().apply {
        (root as? YamlShape.Coll)?.let(::addLast)
      }
      while (stack.isNotEmpty()) {
        val node = stack.removeLast()
        if (!seen.add(node)) continue
        for (i in node.items.indices) {
          val item = node.items[i]
          val detached = node.spans[i] != YamlShape.Span(item.start, item.end)
          // Refuse when a cut reaches into a value but leaves its anchor or tag text behind, which
          // would orphan it.
          if (detached && !cutsOrphanAnAliasInside(cuts, u(node.spans[i].start), u(node.spans[i].end))
            && cutsOrphanAnAliasTouches(cuts, u(item.start), u(item.end))) return true
          // Detached collections are not descended into; their whole record is checked above.
          if (item is YamlShape.Coll && !detached) stack.addLast(item)
        }
      }
      return false
    }

    fun cut(cuts: List<CutUnit>): Edit {
      if (cuts.isEmpty()) return Edit.Done(text)
      val lines = mutableListOf<IntRange>()
      for ((owner, units) in cuts.groupBy { it.owner }) {
        val sorted = units.sortedBy { it.from }
        if (!owner.flow) {
          for (unit in sorted) {
            // A block cut runs from the start of the first item's line to the start of the line
            // after unit.to. For a root key pair that is from the key line to the next key's line.
            val s = lineStart(u(owner.spans[unit.from].start))
            val next = owner.spans.getOrNull(unit.to + 1)
            // The last item has no following span, so its end is aligned to a line start by
            // blockEnd.
            val e = next?.let { lineStart(u(it.start)) } ?: blockEnd(owner.spans[unit.to].end)
            lines += s until e
          }
          continue
        }
        // Соседние и перекрывающиеся элементы flow удаляются одним куском.
        val runs = mutableListOf<IntArray>()
        for (unit in sorted) {
          val last = runs.lastOrNull()
          // Runs merge when the next unit starts at or right after the previous run's end index,
          // so [1,1] and [2,2] become [1,2].
          if (last != null && unit.from <= last[1] + 1) last[1] = maxOf(last[1], unit.to)
          else runs.add(intArrayOf(unit.from, unit.to))
        }
        for ((from, to) in runs.map { it[0] to it[1] }) {
          // Элемент flow уходит вместе с запятой: после него, иначе перед ним.
          val after = owner.spans.getOrNull(to + 1)
          val before = owner.spans.getOrNull(from - 1)
          lines += when {
            // In "[a, b, c]", removing b deletes "b, " up to c. Removing the last item c deletes
            // ", c" from the end of b. A lone item leaves "[]".
            after != null -> u(owner.spans[from].start) until u(after.start)
            before != null -> u(before.end) until u(owner.spans[to].end)
            else -> u(owner.spans[from].start) until u(owner.spans[to].end)
          }
        }
      }
      // Ranges are merged before deletion, so overlapping block and flow cuts do not delete text
      // twice.
      val merged = mergeOrNull(lines) ?: return Edit.Refused(EDIT_UNAVAILABLE)
      if (cutsOrphanAnAlias(merged)) return Edit.Refused(EDIT_UNAVAILABLE)
      val out = StringBuilder(text)
      // Deleting from the end keeps the offsets of earlier ranges valid.
      for (line in merged.asReversed()) out.delete(line.first, line.last + 1)
      return Edit.Done(out.toString())
    }

    /** Замена непересекающихся диапазонов текста. */
    fun replace(at: List<Pair<IntRange, String>>): Edit {
      if (at.isEmpty()) return Edit.Done(text)
      val list = at.sortedBy { it.first.first }
      for (i in list.indices) {
        val (r, _) = list[i]
        if (r.first < 0 || r.last + 1 > text.length || r.last + 1 < r.first) return Edit.Refused(EDIT_UNAVAILABLE)
        // Ranges that touch are allowed, but any overlap refuses the whole edit.
        if (i > 0 && r.first <= list[i - 1].first.last) return Edit.Refused(EDIT_UNAVAILABLE)
      }
      val out = StringBuilder(text)
      // Replacing back to front keeps earlier offsets valid while lengths change.
      for ((r, fresh) in list.asReversed()) out.replace(r.first, r.last + 1, fresh)
      return Edit.Done(out.toString())
    }

    /** Слить диапазоны, или null, если какой-то выходит за текст. */
    private fun mergeOrNull(lines: List<IntRange>): List<IntRange>? {
      for (l in lines) if (l.first < 0 || l.last + 1 > text.length || l.last + 1 < l.first) return null
      // Пустые диапазоны отбрасываются, соприкасающиеся сливаются.
      val merged = ArrayList<IntRange>()
      for (r in lines.filter { !it.isEmpty() }.sortedBy { it.first }) {
        val last = merged.lastOrNull()
        // Ranges that touch merge as well, so 0..4 and 5..9 become 0..9.
        if (last != null && r.first <= last.last + 1) merged[merged.lastIndex] = IntRange(last.first, maxOf(last.last, r.last)) else merged += r
      }
      return merged
    }

    companion object {
      /** Ошибка разбора даёт null. */
      fun read(doc: String): Tree? =
        runCatching { YamlShape.read(doc)?.let { Tree(doc, it) } }.getOrNull()
    }
  }

  /** Записи пустого значения. */
  private val NULLS = setOf("", "~", "null", "Null", "NULL")

  private val YAML_LINE_BREAKS = setOf('\u0085', '\u2028', '\u2029')

  private const val YAML_TAG_PREFIX = "tag:yaml.org,2002:"
}
