/*
 * Turns a typed letter string into ranked candidates and caches the results per string in a small
 * LRU map, which trim clears and which replacing identity also clears. lookup merges whole-string
 * matches first, then prefix words for partial commits. sentence builds a multi-word guess only
 * when nothing matches the whole string.
 */
package com.ixdafen.kaikou.pinyin

import com.ixdafen.kaikou.ime.PredictMerge
import kotlin.math.ln

/**
 * 拼音引擎：把键入的字母串按音节切开（[PinyinSyllables]），向 [lexicon] 查整词、补全和首字母词
 * （模糊音经 [AdaptiveLexicon]），按词频、二元语法分和身份词层 [identity] 排序。
 * 每条候选带消耗的字母数：先是消耗整串的，再是较短前缀的词，便于部分上屏。
 */
class PinyinEngine(private val lexicon: Lexicon) {

    /** 身份词包层；换层时清缓存。 */
    @Volatile var identity: IdentityLayer? = null
        set(value) { field = value; trim() }

    /** 最近查过的候选（py -> 候选）；学习、遗忘后由 [trim] 清掉。 */
    private val cache = object : LinkedHashMap<String, List<PinyinCandidate>>(CACHE_SIZE, 0.75f, true) {
        // The map is access-ordered, so once it grows past 64 entries the least recently read one
        // is dropped.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<PinyinCandidate>>?) = size > CACHE_SIZE
    }

    /** 默认条数的候选。 */
    fun candidates(py: String): List<PinyinCandidate> {
        // The lock guards only the map, and lookup runs outside it. Two callers asking for the
        // same string may therefore both compute it, and the later write is the one kept.
        synchronized(cache) { cache[py] }?.let { return it }
        val out = lookup(py, LIMIT)
        synchronized(cache) { cache[py] = out }
        return out
    }

    /** 展开层：[base]（已显示的候选）在前，再补到 [limit] 条。 */
    fun expand(py: String, base: List<PinyinCandidate>, limit: Int): List<PinyinCandidate> =
        (base + lookup(py, limit)).distinctBy { it.text }.take(limit)

    /** 上屏后的联想：个人关联在前，再接词库联想（[PredictMerge]）。 */
    fun predict(committed: String, lexicon: AdaptiveLexicon?, prev: String): List<String> =
        PredictMerge(lexicon, prev, this, committed).run()

    /** 词库里紧跟 [committed] 的词。 */
    fun associations(committed: String): List<String> =
        if (committed.isEmpty()) emptyList() else lexicon.associations(committed, ASSOC_LIMIT).map { it.first }

    /** 清掉候选缓存（词库学习或遗忘之后）。 */
    fun trim() { synchronized(cache) { cache.clear() } }

    private fun lookup(py: String, limit: Int): List<PinyinCandidate> {
        if (py.isEmpty()) return emptyList()
        // "nihaozh" -> [ni, hao, zh]；拆不开时整串一段。
        val segs = PinyinSyllables.display(py).split(' ')
        val full = PinyinSyllables.split(py) != null
        val parses = full || PinyinSyllables.parses(py)
        val whole = HashMap<String, Double>()
        fun add(list: List<Pair<String, Double>>, factor: Double) {
            for ((w, f) in list) whole[w] = maxOf(whole[w] ?: 0.0, f * factor)
        }
        if (full) add(lexicon.exact(py, limit), 1.0) else add(lexicon.completions(py, limit, SCAN_CAP), 1.0)
        // Identity weights are added to the score rather than compared by max; a weight of 50 adds
        // 200000.
        identity?.lookup(py)?.forEach { (w, wt) -> whole[w] = (whole[w] ?: 0.0) + wt * IDENTITY_SCALE }
        // This is checked before initials are added, so matches on initial letters alone do not
        // stop sentence from running.
        val hasWords = whole.isNotEmpty()
        // 能按拼音读的串，首字母词只作补充；读不成拼音（zg）时首字母词为主。
        if (py.length >= 2) add(lexicon.initials(py, limit), if (parses) INITIALS_WEIGHT else 1.0)

        val out = ArrayList<PinyinCandidate>()
        if (!hasWords && segs.size > 1) sentence(py, segs)?.let { out.add(PinyinCandidate(it, py.length)) }
        whole.entries.sortedByDescending { it.value }.mapTo(out) { PinyinCandidate(it.key, py.length) }
        // 较短前缀的词，从长到短；首个音节给足条数，保证总能逐字上屏。
        var end = 0
        // ends holds the cumulative lengths of every segment but the last. For nihaozh with
        // segments ni, hao and zh this gives 2 and 5. They are tried as 5 then 2, and only 2 gets
        // the full limit.
        val ends = segs.dropLast(1).map { end += it.length; end }
        for (b in ends.reversed()) {
            val n = if (b == ends.first()) limit else PREFIX_LIMIT
            lexicon.exact(py.substring(0, b), n).mapTo(out) { PinyinCandidate(it.first, b) }
        }
        if (out.isEmpty()) out.add(PinyinCandidate(py, py.length))
        // distinctBy keeps the first occurrence, so a word matching the whole string wins over the
        // same text found for a shorter prefix.
        return out.distinctBy { it.text }
    }

    /**
     * 整串没有整词时按音节边界拼一句：每段取该键分数最高的几个词，路径分 = Σ ln(词频/[FREQ_NORM])
     * 加相邻词的二元语法分（有句首边界时也计句首）。末段只是音节前缀时用补全。
     */
    private fun sentence(py: String, segs: List<String>): String? {
        val n = segs.size
        val starts = IntArray(n + 1)
        for (i in 0 until n) starts[i + 1] = starts[i] + segs[i].length
        val lastPartial = segs.last() !in PinyinSyllables.all
        val best = arrayOfNulls<Pair<Double, List<String>>>(n + 1)
        best[0] = 0.0 to emptyList()
        // best[j] is the top-scoring word path covering segments 0 until j. Each word spans at
        // most MAX_WORD_SYLLABLES segments.
        for (j in 1..n) for (i in maxOf(0, j - MAX_WORD_SYLLABLES) until j) {
            val (ps, path) = best[i] ?: continue
            val key = py.substring(starts[i], starts[j])
            val words = if (j == n && lastPartial) lexicon.completions(key, WORDS_PER_SPAN, SCAN_CAP)
                else lexicon.exact(key, WORDS_PER_SPAN)
            for ((w, f) in words) {
                val p = path.lastOrNull()
                val bg = if (p != null) lexicon.bigram(p, w) else if (lexicon.boundaryLm) lexicon.bigram("", w) else 0.0
                // Frequencies are clamped to the range 1 to 1e8, so each word adds between about
                // -18.4 and 0. For example, f = 1e6 adds ln(0.01), about -4.6.
                val s = ps + ln(f.coerceIn(1.0, FREQ_NORM) / FREQ_NORM) + bg
                if (best[j].let { it == null || s > it.first }) best[j] = s to path + w
            }
        }
        // A one-word path returns null, so only sentences of two or more words are offered.
        return best[n]?.second?.takeIf { it.size > 1 }?.joinToString("")
    }

    companion object {
        private const val LIMIT = 30
        private const val PREFIX_LIMIT = 8
        private const val ASSOC_LIMIT = 12
        private const val SCAN_CAP = 3000
        private const val CACHE_SIZE = 64
        private const val INITIALS_WEIGHT = 0.05
        /** 身份词权重（wt 约 0..100）折算成词频的倍数：wt 50 约等于常用词。 */
        private const val IDENTITY_SCALE = 4.0e3
        private const val FREQ_NORM = 1.0e8
        private const val MAX_WORD_SYLLABLES = 4
        private const val WORDS_PER_SPAN = 3
    }
}
