/*
 * Layers personal learning over a base Lexicon: exact() takes the base matches, optionally adds
 * fuzzy-variant matches at reduced weight, boosts words the user picked via learn(), merges
 * imported user words, drops blocked words and trims to the limit. A separate successor table
 * built by learnNext() answers nextOf() with words that usually follow a given word. The learned,
 * successor and block tables each have a text dump/load pair, and each load replaces the current
 * contents. The maps are plain HashMaps with no locking; only fuzzy and fuzzyWeight are volatile.
 */
package com.ixdafen.kaikou.pinyin

import kotlin.math.ln

/**
 * 个人学习词库：在内置 [base] 上叠一层用户选词统计（key->词->次数），
 * [exact] 对学习过的词按出现次数提到首位——选过的词越用越靠前。
 *
 * 持久化：[dump]/[load] 把学习表序列化成纯文本（每行 key\tword\tcount），
 * 约束总条目数、定期裁剪尾部以限大小。
 */
class AdaptiveLexicon(private val base: Lexicon) : Lexicon {

    /** key -> (词 -> 选中次数) */
    private val learned = HashMap<String, HashMap<String, Int>>()
    /**
     * Sum of all counts in learned since the last load or prune, not the number of distinct
     * entries; learn() prunes once it passes 2 * MAX_ENTRIES (6000).
     */
    private var total = 0

    /** 关联表：前一词 -> (后接词 -> 次数) */
    private val nexts = HashMap<String, HashMap<String, Int>>()

    /** 模糊音变体组：非空时 [exact] 把它们的候选并入（降权）。空集=总开关关。 */
    @Volatile var fuzzy: Set<String> = emptySet()

    /** 模糊音变体候选的降权系数（相对原 key）。 */
    @Volatile var fuzzyWeight: Double = 0.1  // 降权：本音（base 大词库）主导排序，异/模糊音仅补充

    /** 导入的用户词库（外部词典导入 + 自定义词，不进学习表）。进入 [userFull]/[userIni]，
     *  用户自定义词权重 5e7，外部导入词 8e6。 */
    private var userFull = HashMap<String, List<Pair<String, Double>>>()
    private var userIni  = HashMap<String, List<Pair<String, Double>>>()

    /** 黑名单：删除/隐藏的词永不显示（即使被导入和学习表重新引入）。 */
    private val blocked = LinkedHashSet<String>()
    fun dumpBlocked(): String = blocked.joinToString("\n")
    /**
     * Replaces the whole block list; null leaves it empty, and blank lines are skipped.
     */
    fun loadBlocked(s: String?) { blocked.clear(); s?.lineSequence()?.filter { it.isNotBlank() }?.forEach { blocked.add(it) } }
    private fun unblocked(r: List<Pair<String, Double>>): List<Pair<String, Double>> =
        if (blocked.isEmpty()) r else r.filter { it.first !in blocked }

    /** 设置用户词库：传入外部词条 + 用户自定义词（user 用 favorite）。 */
    fun setUserWords(entries: List<Triple<String, String, Boolean>>) {
        // entries: (word, pinyin, isFavoriteUser)
        val full = HashMap<String, MutableList<Pair<String, Double>>>()
        val ini  = HashMap<String, MutableList<Pair<String, Double>>>()
        for ((word, py, user) in entries) {
            // Keeps only ASCII a–z after lowercasing, so "Ni Hao'" becomes "nihao"; entries left
            // with an empty key are skipped.
            val k = py.lowercase().filter { it in 'a'..'z' }
            if (word.isBlank() || k.isEmpty()) continue
            val w = if (user) 5.0e7 else 8.0e6   // 用户自定义词 > 外部导入词(8e6)
            full.getOrPut(k) { mutableListOf() }.add(word to w)
            // Words are indexed by initials only when split succeeds; if it yields ni and hao, the
            // initials key is "nh".
            PinyinSyllables.split(k)?.let { sy ->
                val ik = sy.joinToString("") { it.take(1) }
                ini.getOrPut(ik) { mutableListOf() }.add(word to w)
            }
        }
        // Each bucket is sorted by weight, so custom words (5e7) come before imported ones (8e6);
        // both maps are replaced as a whole.
        userFull = HashMap(full.mapValues { it.value.sortedByDescending { p -> p.second } })
        userIni  = HashMap(ini.mapValues  { it.value.sortedByDescending { p -> p.second } })
    }

    /**
     * Keeps the higher score when a word is in both lists, e.g. a=1e6 in list and a=8e6 in extra
     * gives a=8e6. Ties keep list order because the sort is stable.
     */
    private fun merge(list: List<Pair<String, Double>>, extra: List<Pair<String, Double>>?): List<Pair<String, Double>> {
        if (extra.isNullOrEmpty()) return list
        val out = LinkedHashMap<String, Double>()
        for ((w, s) in list) out[w] = s
        for ((w, s) in extra) out[w] = maxOf(out[w] ?: 0.0, s)
        return out.entries.sortedByDescending { it.value }.map { it.key to it.value }
    }

    /** 关联学习：next 紧随 prev。 */
    fun learnNext(prev: String, next: String) {
        if (prev.isEmpty() || next.isEmpty() || prev.length > 8 || next.length > 8) return
        val m = nexts.getOrPut(prev) { HashMap() }
        m[next] = (m[next] ?: 0) + 1
        // Once there are more than 4000 predecessor keys, keeps the 2000 whose follow counts add
        // up highest.
        if (nexts.size > 4000) {
            val keep = nexts.entries.sortedByDescending { it.value.values.sum() }.take(2000)
            nexts.clear(); for (e in keep) nexts[e.key] = e.value
        }
    }

    /** prev 之后常接的词（关联首选）：高频优先，过滤黑名单。 */
    fun nextOf(prev: String, limit: Int = 6, minCount: Int = 1): List<String> {
        // Asks for up to 8 extra candidates, so filtering out blocked words can still leave limit
        // results.
        val raw = nextOfRaw(prev, blocked.size.coerceAtMost(8) + limit, minCount)
        return raw.filter { it !in blocked }.take(limit)
    }

    private fun nextOfRaw(prev: String, limit: Int, minCount: Int): List<String> {
        val m = nexts[prev] ?: return emptyList()
        return m.entries.filter { it.value >= minCount }.sortedByDescending { it.value }
            .take(limit).map { it.key }
    }

    fun dumpNext(): String {
        val sb = StringBuilder()
        for ((a, m) in nexts) for ((b, c) in m) sb.append(a).append('\t').append(b).append('\t').append(c).append('\n')
        return sb.toString()
    }
    fun loadNext(s: String?) {
        nexts.clear()
        if (s == null) return
        for (line in s.lineSequence()) {
            // Lines without exactly three tab-separated fields, or with a non-numeric count, are
            // skipped.
            val p = line.split('\t'); if (p.size != 3) continue
            nexts.getOrPut(p[0]) { HashMap() }[p[1]] = p[2].toIntOrNull() ?: continue
        }
    }

    fun learn(key: String, word: String) {
        if (key.isEmpty() || word.isEmpty() || key.length > 36) return
        // Choosing a word again lifts its block.
        blocked.remove(word)  // 重新选中即解除黑名单（用户意图）
        val m = learned.getOrPut(key) { HashMap() }
        m[word] = (m[word] ?: 0) + 1
        if (++total > MAX_ENTRIES * 2) prune()
    }

    /** 清空所有学习重排、关联学习与黑名单（导入的词库保留）。 */
    fun clearLearned() { learned.clear(); total = 0; nexts.clear(); blocked.clear() }

    /** 是否已被屏蔽（删除/隐藏）。 */
    fun isBlocked(word: String): Boolean = blocked.isNotEmpty() && word in blocked

    /** 从持选/关联表移除词 + 加入黑名单，下次不再显示。 */
    fun forget(word: String) {
        if (word.isEmpty()) return
        for (m in learned.values) m.remove(word)
        learned.values.removeAll { it.isEmpty() }
        // Removes the word both as a predecessor key and as a successor everywhere.
        nexts.remove(word); for (m in nexts.values) m.remove(word); nexts.values.removeAll { it.isEmpty() }
        // Removing before adding moves the word to the newest position in insertion order, so the
        // trim below drops the oldest blocks first.
        blocked.remove(word); blocked.add(word)
        while (blocked.size > 2000) blocked.remove(blocked.first())  // 防止内存增长（保留最新 2000）
    }

    /** 序列化持选表（每行 key\tword\tcount），供持久化。 */
    fun dump(): String {
        val sb = StringBuilder()
        for ((k, m) in learned) for ((w, c) in m) sb.append(k).append('\t').append(w).append('\t').append(c).append('\n')
        return sb.toString()
    }

    /** 从 [dump] 的文本恢复持选表。 */
    fun load(s: String?) {
        learned.clear(); total = 0
        if (s == null) return
        for (line in s.lineSequence()) {
            val p = line.split('\t'); if (p.size != 3) continue
            // Lines with a non-numeric count are skipped; total is rebuilt as the sum of the
            // loaded counts.
            val c = p[2].toIntOrNull() ?: continue
            learned.getOrPut(p[0]) { HashMap() }[p[1]] = c
            total += c
        }
    }

    /** 超过上限时保留次数最高的 MAX_ENTRIES，并衰减（/2）防溢出、保持新近。 */
    private fun prune() {
        val all = learned.flatMap { (k, m) -> m.map { Triple(k, it.key, it.value) } }
            .sortedByDescending { it.third }.take(MAX_ENTRIES)
        learned.clear(); total = 0
        for ((k, w, c) in all) {
            // Halving rounds up, so 5 becomes 3 and 1 stays 1; no kept entry falls to zero.
            learned.getOrPut(k) { HashMap() }[w] = (c + 1) / 2
            total += (c + 1) / 2
        }
    }

    /** 在内置结果上，把学习过的词按 (log 次数) 奖励后重排。 */
    private fun boosted(key: String, list: List<Pair<String, Double>>): List<Pair<String, Double>> {
        val m = learned[key] ?: return list
        val score = HashMap<String, Double>()
        for ((w, s) in list) score[w] = s
        for ((w, c) in m) {
            // A word the base never returned starts from 2e5. With c=1 it scores 2e5*(1+2ln2)+3e5
            // ≈ 777,259; with c=3 it scores 2e5*(1+2ln4)+9e5 ≈ 1,654,518.
            val base = maxOf(score[w] ?: 0.0, 2.0e5)  // 内置没有/过低也能被学习词顶上
            score[w] = base * (1.0 + 2.0 * ln(c + 1.0)) + c * 3.0e5  // 基础分按次数放大 + 频次累积
        }
        return score.entries.sortedByDescending { it.value }.map { it.key to it.value }
    }

    override fun exact(key: String, limit: Int): List<Pair<String, Double>> {
        var l = base.exact(key, limit)
        // Reads the volatile set once, so one call works with a single consistent set.
        val f = fuzzy
        if (f.isNotEmpty()) {
            // 模糊音变体的候选并入（去重、降权）。base 内置 + 学习表都查，
            // 只在学习表里的新词也能被 z→zh 等模糊音召回。
            val seen = HashSet<String>(l.map { it.first })
            val extra = ArrayList<Pair<String, Double>>()
            for (v in Fuzzy.variants(key, f)) {
                // Variant lookups ask for at least 4 results (limit 10 gives 5), and base scores
                // are scaled by fuzzyWeight. The seen set keeps the first occurrence of a word, so
                // direct matches win over variants.
                base.exact(v, maxOf(4, limit / 2)).forEach { (w, s) -> if (seen.add(w)) extra.add(w to s * fuzzyWeight) }
                // Words found only in a variant's learned table score 2e5 * count * fuzzyWeight,
                // e.g. count 3 at 0.1 gives 60,000.
                learned[v]?.forEach { (w, c) -> if (seen.add(w)) extra.add(w to 2.0e5 * c * fuzzyWeight) }
            }
            if (extra.isNotEmpty()) l = (l + extra).sortedByDescending { it.second }
        }
        // 先按个人学习(boosted)重排，再并入导入词库
        val merged = unblocked(merge(boosted(key, l), userFull[key]))
        // subList returns a view of merged rather than a new list.
        return if (merged.size > limit) merged.subList(0, limit) else merged
    }

    /** 候选是否用户个人词（持选/导入）：供 UI 标蓝+可删。 */
    fun isPersonal(key: String, word: String): Boolean =
        (learned[key]?.containsKey(word) == true) || (userFull[key]?.any { it.first == word } == true)

    // 其余能力直接委托给内置词库（学习只影响 exact 排序）
    override fun completions(prefix: String, limit: Int, scanCap: Int): List<Pair<String, Double>> =
        unblocked(base.completions(prefix, limit, scanCap))
    override fun initials(key: String, limit: Int): List<Pair<String, Double>> {
        // Same steps as exact() on the initials path: merge userIni, filter blocked words, trim to
        // limit.
        val merged = unblocked(merge(base.initials(key, limit), userIni[key]))
        return if (merged.size > limit) merged.subList(0, limit) else merged
    }
    override fun associations(prefix: String, limit: Int): List<Pair<String, Double>> =
        unblocked(base.associations(prefix, limit))
    /**
     * Bigram scores come straight from the base, with no learning or block list applied.
     */
    override fun bigram(prev: String, next: String): Double = base.bigram(prev, next)
    override val boundaryLm: Boolean get() = base.boundaryLm

    companion object {
        /**
         * Number of learned entries prune() keeps, ranked by count.
         */
        const val MAX_ENTRIES = 3000
    }
}
