/*
 * Decides whether a (wrong, right) correction pair may be learned, keeping all per-pair state as
 * one JSON object under K_PENDING in the injected store. observe and block each load the whole
 * map, change one entry and write it all back, while blocked only reads. Positive values count
 * observations; -1 marks a blocked pair.
 */
package com.ixdafen.kaikou.learn

import com.ixdafen.kaikou.identity.KeyValueStore
import org.json.JSONObject

/**
 * 自动学习的准入策略。
 *
 * 两道闸：
 *   1) 次数：同一对 (wrong,right) 观察到 ≥ [THRESHOLD] 次才准入；
 *      **专有名词例外——一次就准入**。
 *   2) 拉黑记忆：用户「撤回/删除」过的对，标黑永不再学。
 *
 * 存储可注入（[KeyValueStore]）。
 */
class AutoLearnPolicy(private val kv: KeyValueStore) {
    companion object {
        const val K_PENDING = "autolearn.pending"
        const val MAX = 200
        const val THRESHOLD = 1
        // >0=待准入次数；-1=拉黑。JSON {"<小写 wrong>\u001F<right>": n}
    }

    /**
     * Only wrong is lowercased, so "Foo"→x and "foo"→x share one entry while different-case right
     * values do not.
     */
    private fun key(p: CorrectionPair) = "${p.wrong.lowercase()}\u001F${p.right}"

    /**
     * Missing or unparsable JSON yields an empty map, and the next save then overwrites any stored
     * blocks.
     */
    private fun pending(): MutableMap<String, Int> = try {
        kv.get(K_PENDING)?.let { s ->
            JSONObject(s).let { o -> o.keys().asSequence().associateWithTo(LinkedHashMap()) { k -> o.getInt(k) } }
        } ?: HashMap()
    } catch (e: Throwable) { HashMap() }

    private fun save(d: MutableMap<String, Int>) {
        // Only count-1 entries are evicted; if the excess is made up of blocks or higher counts,
        // the map is saved above MAX.
        if (d.size > MAX) {                     // 只淘汰计数为 1 的待准入项；拉黑永久
            val it = d.entries.iterator()
            while (it.hasNext() && d.size > MAX) if (it.next().value == 1) it.remove()
        }
        val o = JSONObject()
        for ((k, v) in d) o.put(k, v)
        kv.put(K_PENDING, o.toString())
    }

    /** 记录一次观察；返回从这一刻起已准入(true) 还是尚未够(false)/被拉黑(false)。准入后自动清出待学。 */
    fun observe(p: CorrectionPair): Boolean {
        val d = pending(); val k = key(p)
        val cur = d[k] ?: 0
        // A blocked pair returns without saving anything.
        if (cur < 0) return false                          // 已拉黑
        val n = cur + 1
        // n is at least 1 here, so with THRESHOLD 1 ok is always true and looksProper does not
        // change the result.
        val ok = n >= THRESHOLD || CorrectionDiff.looksProper(p.right)
        // Admitted pairs leave the map, so a later observe of the same pair counts from zero
        // again.
        if (ok) d.remove(k) else d[k] = n
        save(d)
        return ok
    }

    /** 拉黑这对（用户撤回/删除了它）。 */
    fun block(p: CorrectionPair) { val d = pending(); d[key(p)] = -1; save(d) }
    fun blocked(p: CorrectionPair): Boolean = (pending()[key(p)] ?: 0) < 0

}
