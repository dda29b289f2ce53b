/*
 * Parses one YAML document from SnakeYAML's event stream into a tree of Scalar and Coll nodes that
 * carry character offsets into the source string. read keeps a stack of open collections. Each
 * node is appended to the innermost open collection together with its span. A collection's end
 * offset, and its parent's span for it, are fixed when its end event arrives. Aliases reuse the
 * anchored node object, so one node can appear in several places. Coll.owner and get look up map
 * keys and fall back to `<<` merge sources.
 */
package com.drarano.engine.raw

import java.io.StringReader

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.events.AliasEvent
import org.yaml.snakeyaml.events.CollectionEndEvent
import org.yaml.snakeyaml.events.DocumentEndEvent
import org.yaml.snakeyaml.events.MappingStartEvent
import org.yaml.snakeyaml.events.ScalarEvent
import org.yaml.snakeyaml.events.SequenceStartEvent

/**
 * バッファ上の位置を持つ YAML 文書構造（[YamlShape]）。
 * 木と終端位置を一度の走査で導出する。
 */
object YamlShape {
    /**
     * A node in the tree; an alias yields the same Ref again, so its offsets belong to the
     * anchored occurrence.
     */
    sealed interface Ref {
        /** バッファ上の開始位置。 */
        val start: Int
        val end: Int
        val anchor: String?
    }

    class Scalar(
        val value: String, val plain: Boolean = true,
        override val start: Int = 0, override val end: Int = 0,
        override val anchor: String? = null, val tag: String? = null,
    ) : Ref

    class Coll(
        val isMap: Boolean, val flow: Boolean = false,
        override val start: Int = 0, override val anchor: String? = null, val tag: String? = null,
    ) : Ref {
        /**
         * Equals start until read sees the matching collection end event.
         */
        override var end: Int = start
            internal set
        // 要素とバッファ上の要素スパンは同 index に並行配列（同期は parse の構築点のみが担う）。
        val items = ArrayList<Ref>()
        /**
         * For an alias item the span covers the alias text, not the anchored node's range.
         */
        val spans = ArrayList<Span>()
        /** [k, v] ペア列。 */
        fun pairs(): List<Pair<Ref, Ref>> = items.chunked(2) { it[0] to it[1] }
        /** キーを持つ Coll とそのキーの index。明示キーを優先し、なければ `<<` のマージ元（マップまたはマップ列）を再帰的に探す。 */
        fun owner(key: String): Pair<Coll, Int>? = owner(key, HashSet())
        private fun owner(key: String, seen: MutableSet<Coll>): Pair<Coll, Int>? {
            // The seen set stops cycles and repeat visits through shared merge sources; non-maps
            // own no keys.
            if (!isMap || !seen.add(this)) return null
            // 明示キーがマージ元より優先（YAML マージ慣用）
            var i = 0
            // Keys sit at even indices; non-scalar keys have null text and never match.
            while (i + 1 < items.size) { if (items[i].text() == key) return this to i; i += 2 }
            // Only the first `<<` entry is used, and a scalar merge value ends the search.
            val merge = pairs().firstOrNull { it.first.text() == "<<" }?.second as? Coll ?: return null
            // E.g. in {a: 1, <<: [{b: 2}, {b: 3}]}, owner("b") returns the first merge map with
            // index 0.
            val src = if (merge.isMap) listOf(merge) else merge.items.filterIsInstance<Coll>()
            for (s in src) { s.owner(key, seen)?.let { return it } }
            return null
        }
        /**
         * Returns the item after the owning key, so a merged key resolves inside its source map.
         */
        operator fun get(key: String): Ref? { val (c, i) = owner(key) ?: return null; return c.items[i + 1] }
    }

    /** バッファ上の位置区間（start から end まで）。 */
    data class Span(val start: Int, val end: Int)

    /** doc を読み、ルートの [Ref] を返す（ノードがなければ null）。 */
    fun read(doc: String): Ref? {
        val stack = ArrayDeque<Coll>(); var root: Ref? = null
        val anchors = HashMap<String, Ref>()
        /**
         * Registers the anchor, replacing any earlier one with that name, then appends to the
         * innermost open collection or, with none open, makes r the root.
         */
        fun put(r: Ref, span: Span) {
            r.anchor?.let { anchors[it] = r }
            (stack.lastOrNull() ?: run { root = r; null })?.let { it.items += r; it.spans += span }
        }
        /**
         * Lifts the loader's code point limit so large documents are not rejected for size.
         */
        val loaderOptions = LoaderOptions().apply { codePointLimit = Int.MAX_VALUE }
        /**
         * An unknown alias throws IllegalStateException through error.
         */
        Yaml(loaderOptions).parse(StringReader(doc)).forEach { ev ->
            when (ev) {
                is ScalarEvent -> Scalar(
                    ev.value, ev.scalarStyle == DumperOptions.ScalarStyle.PLAIN,
                    ev.startMark.index, ev.endMark.index, ev.anchor, ev.tag,
                ).also { put(it, Span(it.start, it.end)) }
                is AliasEvent -> put(anchors[ev.anchor] ?: error("unknown alias"), Span(ev.startMark.index, ev.endMark.index))
                is MappingStartEvent -> Coll(true, ev.isFlow, ev.startMark.index, ev.anchor, ev.tag)
                    .also { put(it, Span(it.start, it.start)) }.also { stack.addLast(it) }
                is SequenceStartEvent -> Coll(false, ev.isFlow, ev.startMark.index, ev.anchor, ev.tag)
                    .also { put(it, Span(it.start, it.start)) }.also { stack.addLast(it) }
                is CollectionEndEvent -> {
                    // Pops the closed collection; for the root there is no parent span to widen.
                    stack.removeLast().also {
                        it.end = ev.endMark.index
                        // 親に記録した子のスパンの終端を、完了した子の終端に合わせる
                        (stack.lastOrNull() ?: return@also).let { p -> p.spans[p.spans.lastIndex] = Span(p.spans[p.spans.lastIndex].start, it.end) }
                    }
                    // Returning here or at the document end reads only the first document; forEach
                    // is inline, so this leaves read.
                    if (stack.isEmpty()) return root
                }
                is DocumentEndEvent -> return root
                else -> {}
            }
        }
        /**
         * Reached only when the stream ends before a root collection closes or a document ends.
         */
        return root
    }
}
