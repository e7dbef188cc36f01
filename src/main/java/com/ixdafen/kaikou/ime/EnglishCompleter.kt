/*
 * Ranks English completions for a typed prefix by merging three scored sources into one table,
 * then recasing the winners to match the prefix. base and rank are built once from the asset.
 * extra can be replaced from outside, and learned grows through learn and is saved or restored as
 * tab-separated text.
 */
package com.ixdafen.kaikou.ime

import android.content.Context
import java.util.Locale

/**
 * 英文補全：前綴 → 最可能英文詞。分數來源：
 *   1. extra：外部注入的詞表（3000 分）
 *   2. learned：實際輸入過的詞（1000 + 200 × 次數）
 *   3. base：asset 內建詞庫，依序位遞減
 * 大小寫隨前綴：全大寫前綴 → 整詞大寫；首字大寫 → 首字母大寫；其他 → 沿用候選原樣。
 * 資料：assets/en_words.txt（一行一詞，# 開頭為註解）。
 */
class EnglishCompleter(ctx: Context) {
    private val base: List<String> = runCatching {
        ctx.assets.open("en_words.txt").bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.distinct().toList()
        }
    }.getOrDefault(emptyList())

    private val rank: HashMap<String, Int> = HashMap<String, Int>().apply {
        base.forEachIndexed { i, w -> putIfAbsent(w.lowercase(Locale.ROOT), i) } // 取該小寫形式首次出現的序位
    }

    @Volatile var extra: List<String> = emptyList()

    /** key=詞 value=使用次數 */
    private val learned = HashMap<String, Int>()

    /** @param prefix composing（可含 shift 大寫）；回補完後的候選，分數高者在前 */
    fun suggest(prefix: String, limit: Int = 3): List<String> {
        if (prefix.isEmpty() || prefix.length > 30) return emptyList()
        val key = prefix.lowercase(Locale.ROOT)
        val scored = LinkedHashMap<String, Double>() // 首次插入者勝 → 同分保留插入順序

        fun put(w: String, score: Double) {
            val wl = w.lowercase(Locale.ROOT)
            if (!wl.startsWith(key) || wl == key) return // 不建議與輸入相同的詞
            // The first spelling inserted keeps its key and only its score can rise, so an extra
            // "NASA" and a base "nasa" stay one entry written "NASA".
            val existing = scored.keys.firstOrNull { it.lowercase(Locale.ROOT) == wl }
            if (existing == null) scored[w] = score
            else scored[existing] = maxOf(scored[existing]!!, score)
        }

        for (w in extra) put(w, 3000.0)
        for ((w, c) in learned) put(w, 1000.0 + 200.0 * c)
        // Example: the base word at index 5 scores 895, below every learned word. A word learned
        // 10 times ties extra's 3000 and stays after the extra word, while one learned more often
        // outranks it.
        for (w in base) put(w, 900.0 - (rank[w.lowercase(Locale.ROOT)] ?: 999))

        return scored.entries.sortedByDescending { it.value }
            .take(limit)
            .map { caseLike(prefix, it.key) }
    }

    private fun caseLike(prefix: String, w: String): String = when {
        // Example: "HE" turns "hello" into "HELLO", but a single "H" falls to the next branch and
        // gives "Hello".
        prefix.length > 1 && prefix.none { it.isLetter() && !it.isUpperCase() } -> w.uppercase(Locale.ROOT)
        prefix[0].isUpperCase() -> w.replaceFirstChar { it.uppercaseChar() } // 按 shift 補全：Hello
        // 其他：沿用候選原樣
        w.any { it.isUpperCase() } -> w
        else -> w
    }

    /** 學習輸入的英文詞（過濾非字母/過短/過長）。 */
    fun learn(word: String) {
        if (word.length !in 3..24) return
        if (word.any { !it.isLetter() && it != '-' && it != '\'' }) return
        // 首字以外含大寫(iPhone)原樣記，其他轉小寫
        val key = if (word.drop(1).any { it.isUpperCase() }) word else word.lowercase(Locale.ROOT)
        learned[key] = (learned[key] ?: 0) + 1
        if (learned.size > 2000) { // 上限：砍掉用最少的 500 個
            // Trimming leaves 1501 entries; words with equal counts are removed in HashMap
            // iteration order.
            learned.entries.sortedBy { it.value }.take(500).forEach { learned.remove(it.key) }
        }
    }

    fun dump(): String = learned.entries.joinToString("\n") { "${it.key}\t${it.value}" }
    fun load(s: String?) {
        learned.clear()
        s?.lines()?.forEach { line ->
            val p = line.split('\t')
            // Lines without exactly one tab, or with a non-numeric count, are skipped; load
            // replaces all learned words rather than merging with them.
            if (p.size == 2) p[1].toIntOrNull()?.let { learned[p[0]] = it }
        }
    }
}
