/*
 * Builds lookup tables from pack index entries, then scores text by which packs' terms it
 * contains. The constructor folds every strong and weak term into two maps: non-ASCII terms are
 * matched as substrings and ASCII terms as whole lowercase words. matches scans the text against
 * both maps, and score adds each matched term's weight to every pack it belongs to, with an
 * optional per-pack cap.
 */
package com.ixdafen.kaikou.identity

class IdentityScorer(index: List<IndexEntry>) {

    // term → (包集合, 权重 = strong 1.0 / weak 0.25 再除以包数)
    private val han = HashMap<String, Hit>()      // 非 ASCII：子串匹配
    private val latin = HashMap<String, Hit>()    // ASCII：词级完整匹配（小写）
    /**
     * Longest non-ASCII term length, with a floor of 2; it bounds the substring window in matches.
     */
    private var maxLen = 2

    private class Hit(val packs: List<String>, val weight: Double)

    init {
        val acc = HashMap<String, Pair<HashSet<String>, Boolean>>() // term → (packs, strong?)
        for (e in index) {
            for ((list, strong) in listOf(e.strong to true, e.weak to false)) {
                // A term with any character at or above 0x80 keeps its case; other terms are
                // lowercased so case variants merge.
                for (t in list.map { it.trim() }.map { s -> if (s.any { it.code >= 0x80 }) s else s.lowercase() }) {
                    if (t.length < 2) continue
                    val cur = acc.getOrPut(t) { HashSet<String>() to false }
                    cur.first += e.id
                    // The strong flag is ORed, so a term that is strong in any pack counts as
                    // strong.
                    acc[t] = cur.first to (cur.second || strong)
                }
            }
        }
        for ((t, hit) in acc) {
            if (hit.first.size >= 3) continue // 出现在 3 个及以上包中的词不入库
            // Example: a strong term in 2 packs weighs 1.0/2 = 0.5 per pack; a weak term in 1 pack
            // weighs 0.25.
            val weight = (if (hit.second) 1.0 else 0.25) / hit.first.size
            val h = Hit(hit.first.sorted(), weight)
            if (t.any { it.code >= 0x80 }) { han[t] = h; maxLen = maxOf(maxLen, t.length) }
            else latin[t.lowercase()] = h
        }
    }

    /** 文本中命中的词（非 ASCII 词原样，ASCII 词为小写）。 */
    fun matches(text: String): Set<String> {
        val out = HashSet<String>()
        var i = 0
        // After a hit, the scan skips the whole term, so shorter terms inside it are not counted;
        // otherwise it moves one character.
        while (i < text.length) {                        // 逐位置最长优先
            var step = 0
            if (text.length - i >= 2) {                  // 只匹配 ≥2 字符的子串
                // Example: with maxLen 4 and 3 characters left, widths 3 and then 2 are tried.
                var w = minOf(maxLen, text.length - i)
                while (w > 1) {
                    val sub = text.substring(i, i + w)
                    if (han.containsKey(sub)) { out += sub; step = w; break }
                    w--
                }
            }
            i += maxOf(step, 1)
        }
        if (latin.isNotEmpty()) {
            val word = StringBuilder()
            for (ch in text) {
                // Only ASCII letters and digits build a word; any other character, non-ASCII
                // included, ends it.
                if (ch.code < 0x80 && ch.isLetterOrDigit()) word.append(ch)
                else flush(word, out)
            }
            // Flushes a word that runs to the end of the text.
            flush(word, out)
        }
        return out
    }

    private fun flush(word: StringBuilder, out: HashSet<String>) {
        if (word.length >= 2 && latin.containsKey(word.toString().lowercase())) out += word.toString().lowercase()
        word.setLength(0)
    }

    /** 各命中包的权重累计（{pack_id: score}）。cap=null 关闭上限；默认 1.5。 */
    fun score(text: String, cap: Double? = 1.5): Map<String, Double> {
        val out = HashMap<String, Double>()
        for (term in matches(text)) {
            val hit = han[term] ?: latin[term] ?: continue
            // matches returns a set, so each term adds once; example: two strong single-pack terms
            // give 2.0, which the default cap cuts to 1.5.
            for (pid in hit.packs) out[pid] = (out[pid] ?: 0.0) + hit.weight
        }
        if (cap != null) for (k in out.keys.toList()) out[k] = minOf(out[k]!!, cap)
        return out
    }
}
