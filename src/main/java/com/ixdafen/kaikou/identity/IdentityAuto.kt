/*
 * Keeps three evidence tables per pack id in the key-value store: usage from committed text,
 * server recommendations and imported profile data. Each table is a JSON object that maps an id to
 * [score, epoch seconds]. `scores` decays each entry from its timestamp and sums the results per
 * id, and `choose` turns that sum into at most two active packs, with a lower bar for packs
 * already on. Each mutator rewrites its table and then calls `refresh`, which stores the new
 * selection as a comma-joined string and reports whether it changed.
 */
package com.ixdafen.kaikou.identity

import com.ixdafen.kaikou.profile.ProfileData
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * 自动选择同一性词库包。三类证据（使用提交 / 服务端下载 / 导入），各自衰减、封顶，
 * 合成 `scores`；`choose` 从中选出至多 2 个包。
 */
class IdentityAuto(private val kv: KeyValueStore, private val now: () -> Long = { System.currentTimeMillis() }) {
    companion object {
        // 半衰期（天）：使用与服务端证据 14 天，导入证据 30 天。
        const val USAGE_HALF_LIFE_DAYS = 14.0
        /**
         * Also the half-life of `decayWeight`, which weights notes and records by their own dates
         * before they are stored.
         */
        const val PRIOR_HALF_LIFE_DAYS = 30.0
        // 采纳线：未亮的包分数达到它才点亮。
        const val ACTIVATE = 4.0
        // 单次提交证据封顶：单次提交不足以点亮包。
        const val PER_COMMIT_CAP = 1.5
        // 使用证据累计上限。
        const val USAGE_MAX = 40.0
        // 硬上限：同时亮起的包数。
        const val MAX_ACTIVE = 2
        // 第二个包至少达到首位分数的该比例（已亮的包减半）。
        const val SECOND_RATIO = 0.5
        // 退出线（迟滞带）：已亮的包分数低于 1.5 才熄。
        const val KEEP = 1.5
        // 服务端下载证据：score 封顶 1.0 后乘此系数。
        const val SERVER_SCALE = 6.0

        // 导入证据：关键词命中按 6.0 计（次位命中乘 0.6），词频证据乘 1.5 后封顶 8.0。
        const val IMPORT_KEYWORD_SCORE = 6.0
        const val IMPORT_SECONDARY_FACTOR = 0.6
        const val IMPORT_WORDS_CAP = 8.0
        const val IMPORT_WORD_FACTOR = 1.5

        const val K_USAGE = "identity.auto.usage.v1"
        const val K_SERVER = "identity.auto.server.v1"
        const val K_IMPORT = "identity.auto.import.v1"
        const val K_SELECTED = "identity.packs.v1"

        /**
         * v[0] is the score and v[1] is in seconds while atMs is in milliseconds, hence the
         * division. A future timestamp counts as zero days, so a score never grows. Example: 4.0
         * stored 14 days ago with a 14-day half-life gives 2.0.
         */
        fun decayed(v: DoubleArray, atMs: Long, halfLifeDays: Double): Double {
            val days = max(0.0, atMs / 1000.0 - v[1]) / 86400.0
            return v[0] * 0.5.pow(days / halfLifeDays)
        }

        /**
         * A null `valid` keeps every id. Equal scores are ordered by id so the result is
         * deterministic. Example: a=5, b=2, c=1.6 with current=[c]: a passes 4.0 and becomes
         * primary; b needs 4.0 and is skipped; c needs only 1.5, plus 5×0.25=1.25, so the result
         * is [a, c].
         */
        fun choose(scores: Map<String, Double>, current: List<String>, valid: Set<String>? = null): List<String> {
            val pool = scores.filterKeys { valid?.contains(it) ?: true }
            val ranked = pool.entries.sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key })
            val result = ArrayList<String>()
            var primary = 0.0
            for (e in ranked) {
                if (result.size >= MAX_ACTIVE) break
                val enter = if (e.key in current) KEEP else ACTIVATE
                // `continue` rather than `break`: a lower-ranked pack that is already active can
                // still pass KEEP after a higher-ranked new one failed ACTIVATE.
                if (e.value < enter) continue
                if (result.isEmpty()) { result.add(e.key); primary = e.value }
                else if (e.value >= primary * (if (e.key in current) SECOND_RATIO / 2 else SECOND_RATIO)) result.add(e.key)
            }
            return result
        }
    }

    // ── 只读 ──

    val selected: List<String> get() = (kv.get(K_SELECTED) ?: "").split(",").filter { it.isNotBlank() }

    // An empty selection removes the key. `selected` then returns an empty list.
    private fun setSelected(v: List<String>) = kv.put(K_SELECTED, v.joinToString(",").ifEmpty { null })

    // ── 内部 ──

    private fun table(k: String): MutableMap<String, DoubleArray> {
        return try {
            // A missing key gives an empty table. Malformed JSON or a short array also yields an
            // empty table, which the next `setTable` overwrites.
            val s = kv.get(k) ?: return HashMap()
            val d = JSONObject(s)
            val m = HashMap<String, DoubleArray>()
            for (key in d.keys()) {
                val a = d.getJSONArray(key)
                m[key] = doubleArrayOf(a.getDouble(0), a.getDouble(1))
            }
            m
        } catch (_: Throwable) { HashMap() }
    }

    private fun setTable(k: String, t: Map<String, DoubleArray>) {
        // An empty table deletes the key instead of storing "{}".
        if (t.isEmpty()) { kv.put(k, null); return }
        val d = JSONObject()
        for ((key, v) in t) d.put(key, JSONArray().put(v[0]).put(v[1]))
        kv.put(k, d.toString())
    }

    fun scores(atMs: Long = now()): Map<String, Double> {
        val out = HashMap<String, Double>()
        for ((id, v) in table(K_USAGE)) {
            out[id] = (out[id] ?: 0.0) + decayed(v, atMs, USAGE_HALF_LIFE_DAYS)
        }
        // Server evidence decays at the usage half-life, not the import one.
        for ((id, v) in table(K_SERVER)) {
            out[id] = (out[id] ?: 0.0) + decayed(v, atMs, USAGE_HALF_LIFE_DAYS)
        }
        for ((id, v) in table(K_IMPORT)) { // 30 天半衰
            out[id] = (out[id] ?: 0.0) + decayed(v, atMs, PRIOR_HALF_LIFE_DAYS)
        }
        return out
    }

    // ── 变更（返回是否改变了选择）──

    /**
     * 导入证据：identity/busy 笔记的关键词命中 + 记录与笔记的词频评分（按时间衰减），
     * 整体覆写导入证据表。
     */
    fun updateFromProfile(data: ProfileData, index: List<IndexEntry>, scorer: IdentityScorer, valid: Set<String>): Boolean {
        val at = now()
        val kw = HashMap<String, Double>()
        for (note in data.notes) {
            if (note.kind != "identity" && note.kind != "busy") continue
            val w = decayWeight(at, note.date)
            keywordPacks(note.text, index).forEachIndexed { i, id ->
                val contrib = IMPORT_KEYWORD_SCORE * w * (if (i == 0) 1.0 else IMPORT_SECONDARY_FACTOR)
                // Across notes the strongest hit is kept, not summed, so repeated notes do not
                // pile up.
                kw[id] = max(kw[id] ?: 0.0, contrib) // 同一包只取最重一档
            }
        }
        val words = HashMap<String, Double>()
        for (sess in data.records) {
            val w = decayWeight(at, sess.date)
            for ((id, s) in scorer.score((sess.words + sess.names).joinToString("，"), null)) words[id] = (words[id] ?: 0.0) + s * w * IMPORT_WORD_FACTOR
        }
        for (note in data.notes) {
            val w = decayWeight(at, note.date)
            for ((id, s) in scorer.score(note.text, null)) words[id] = (words[id] ?: 0.0) + s * w * IMPORT_WORD_FACTOR
        }
        // Word-frequency evidence from records and notes is summed per id, capped at 8.0, then
        // added to the keyword score.
        for ((id, s) in words) kw[id] = (kw[id] ?: 0.0) + min(IMPORT_WORDS_CAP, s)

        val frame = LinkedHashMap<String, DoubleArray>()
        // Dates are already folded in through `decayWeight`, so every entry is stamped with the
        // import time and decays only from then on. Totals of 0.01 or less are dropped.
        for ((id, s) in kw) if (s > 0.01) frame[id] = doubleArrayOf(s, at / 1000.0)
        setTable(K_IMPORT, frame)
        return refresh(valid)
    }

    // 按记录时间的 30 天半衰权重
    private fun decayWeight(atMs: Long, dateMs: Long): Double =
        0.5.pow(max(0.0, (atMs - dateMs) / 1000.0) / 86400.0 / PRIOR_HALF_LIFE_DAYS)

    fun observe(text: String, scorer: IdentityScorer, valid: Set<String>): Boolean {
        val t = text.trim()
        // Text shorter than two characters after trimming returns false without reading or writing
        // storage.
        if (t.length < 2) return false
        val add = scorer.score(t, PER_COMMIT_CAP)
        if (add.isEmpty()) return false // 全无命中不碰存储
        val at = now()
        val u = table(K_USAGE)
        for ((id, v) in add) {
            val cur = u[id]
            // The old score is decayed to now before the new hit is added and restamped, so each
            // entry holds its value as of its last update, capped at 40.
            val base = if (cur != null) decayed(cur, at, USAGE_HALF_LIFE_DAYS) else 0.0
            u[id] = doubleArrayOf(min(USAGE_MAX, base + v), at / 1000.0)
        }
        setTable(K_USAGE, u)
        return refresh(valid)
    }

    fun updateFromServer(recs: List<PackRecommendation>, valid: Set<String>): Boolean {
        val at = now() / 1000.0
        // Non-positive scores are dropped, and a score is clamped to 1.0 before scaling, so one
        // recommendation gives at most 6.0. That alone passes ACTIVATE. An empty list clears the
        // table.
        val t = recs.filter { it.score > 0 }.associate { it.id to doubleArrayOf(min(1.0, it.score) * SERVER_SCALE, at) }
        setTable(K_SERVER, t)
        return refresh(valid)
    }

    fun refresh(valid: Set<String>): Boolean {
        val cur = selected
        val next = choose(scores(), cur, valid)
        // List equality is order-sensitive, so the same packs in a new order count as a change and
        // are written.
        if (next == cur) return false
        setSelected(next)
        return true
    }

    fun resetAll() {
        // Clears all evidence and the selection without going through `refresh`.
        setTable(K_USAGE, emptyMap()); setTable(K_SERVER, emptyMap()); setTable(K_IMPORT, emptyMap()); setSelected(emptyList())
    }

    /**
     * 命中的包 id：包名或关键词（忽略大小写）出现在文本中的包，
     * 按最早命中位置升序、再按 order 升序。
     */
    fun keywordPacks(text: String, packs: List<IndexEntry>): List<String> {
        val t = text.lowercase()
        val hits = ArrayList<Triple<Int, Int, String>>() // (pos, order, id)
        for (e in packs) {
            // Empty names or keywords are skipped because indexOf("") would return 0 and count as
            // a hit at the start.
            val term = (listOf(e.name) + e.keywords)
                .filter { it.isNotEmpty() }
                .map { t.indexOf(it.lowercase()) }
                .filter { it >= 0 }
                .minOrNull()
            if (term != null) hits.add(Triple(term, e.order, e.id))
        }
        // Sorts by earliest match, then by order. The sort is stable, so entries equal on both
        // keep their order in `packs`.
        return hits.sortedWith(compareBy({ it.first }, { it.second })).map { it.third }
    }
}
