/*
 * Holds one day's usage counts (a two-number pair per word, counters per pack and per field, and
 * two totals) and converts them to and from JSON. json() writes each pair as a two-element array
 * that of() reads back, and merge sums one day into another.
 */
package com.ixdafen.kaikou.usage

import org.json.JSONArray
import org.json.JSONObject

class UsageDay(
    val words: MutableMap<String, IntArray> = HashMap(),
    val packs: MutableMap<String, Int> = HashMap(),
    val fields: MutableMap<String, Int> = HashMap(),
    var voiceCommits: Int = 0,
    var typedPicks: Int = 0,
) {
    fun json(): JSONObject = JSONObject()
        .put("words", JSONObject().apply {
            words.forEach { (word, c) -> put(word, JSONArray().put(c[0]).put(c[1])) }
        })
        .put("packs", JSONObject(packs))
        .put("fields", JSONObject(fields))
        .put("voiceCommits", voiceCommits)
        .put("typedPicks", typedPicks)

    companion object {
        fun of(o: JSONObject): UsageDay {
            val words = HashMap<String, IntArray>()
            o.optJSONObject("words")?.let { w ->
                for (k in w.keys()) {
                    val a = w.getJSONArray(k)
                    // optInt gives 0 for a missing slot, so a short array still yields a pair,
                    // e.g. [5] becomes [5, 0].
                    words[k] = intArrayOf(a.optInt(0), a.optInt(1))
                }
            }
            fun ints(j: JSONObject?) = HashMap<String, Int>().apply {
                j?.let { for (k in it.keys()) put(k, it.getInt(k)) }
            }
            return UsageDay(
                words,
                ints(o.optJSONObject("packs")),
                ints(o.optJSONObject("fields")),
                o.optInt("voiceCommits"),
                o.optInt("typedPicks"),
            )
        }

        // Mutates and returns a, adding each of b's counts into it while b is left as it was, e.g.
        // a word at [1, 2] in a and [3, 4] in b ends as [4, 6].
        fun merge(a: UsageDay, b: UsageDay): UsageDay {
            b.words.forEach { (k, c) ->
                val ac = a.words.getOrPut(k) { intArrayOf(0, 0) }
                ac[0] += c[0]; ac[1] += c[1]
            }
            b.packs.forEach { (k, v) -> a.packs[k] = (a.packs[k] ?: 0) + v }
            b.fields.forEach { (k, v) -> a.fields[k] = (a.fields[k] ?: 0) + v }
            a.voiceCommits += b.voiceCommits
            a.typedPicks += b.typedPicks
            return a
        }
    }
}
