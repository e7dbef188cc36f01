/*
 * Keeps a usage log as one JSON array string in shared preferences. list reads and parses the
 * whole array, and save rewrites the whole array, so add, delete and setLastTranslation each load,
 * change and store the full list. add can blank the text fields before storing and keeps only the
 * newest MAX records. streak and stats work on a list that list has already returned, counting
 * consecutive active days and totals, including an estimate of typing time saved.
 */
package com.ixdafen.kaikou

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** 极简历史：本地只保留最近 1000 条，统计估算省去了多少打字工作量。
 *  默认存原文和译文，关掉后这两项存为空。*/
object History {
    const val MAX = 1000
    /**
     * Used by stats: voice characters divided by this gives typing minutes, so 400 characters is
     * 10 minutes.
     */
    const val TYPE_CPM = 40.0   // 打字速度（字/分钟），用来估算"省去的打字"

    fun list(ctx: Context): List<HistRec> {
        // A missing key gives an empty list, and so does any parse failure in the array, because
        // of getOrDefault.
        val s = Prefs.get(ctx).getString(K.HISTORY, null) ?: return emptyList()
        return runCatching {
            // save leaves out "x" and "tr" when they are empty, so optString reads those absent
            // keys back as empty strings.
            val a = JSONArray(s)
            (0 until a.length()).map { a.getJSONObject(it).let { o -> HistRec(o.optLong("t"), o.optInt("c"), o.optLong("ms"), o.optString("k"), o.optString("l"), o.optString("x"), o.optString("tr")) } }
        }.getOrDefault(emptyList())
    }

    fun textOn(ctx: Context) = Prefs.get(ctx).getBoolean(K.HISTORY_TEXT, true)

    fun add(ctx: Context, r: HistRec) {
        runCatching {
            // With text storage off, only the counts, timing, kind and language are kept, and save
            // then writes no "x" or "tr" key.
            val rec = if (textOn(ctx)) r else r.copy(text = "", tr = "")
            // takeLast drops from the front, so 1000 stored records plus one new one loses the
            // oldest record.
            save(ctx, (list(ctx) + rec).takeLast(MAX))
        }.onFailure { Log.w("Kaikou", "History.add failed", it) }
    }

    private fun save(ctx: Context, l: List<HistRec>) {
        val a = JSONArray()
        l.forEach {
            val o = JSONObject().put("t", it.t).put("c", it.chars).put("ms", it.speechMs).put("k", it.kind).put("l", it.lang)
            if (it.text.isNotEmpty()) o.put("x", it.text)
            if (it.tr.isNotEmpty()) o.put("tr", it.tr)
            a.put(o)
        }
        Prefs.get(ctx).edit().putString(K.HISTORY, a.toString()).apply()
    }

    /** 原文已存入历史时回填译文；用两分钟时间窗锁定刚写的那条 */
    fun setLastTranslation(ctx: Context, src: String, tr: String) {
        if (!textOn(ctx)) return
        val l = list(ctx).toMutableList()
        // Picks the newest record with exactly this source text written within the last 120
        // seconds; if nothing matches, nothing is saved.
        val i = l.indexOfLast { it.text == src && System.currentTimeMillis() - it.t < 120_000 }
        if (i < 0) return
        l[i] = l[i].copy(tr = tr)
        save(ctx, l)
    }

    /**
     * Timestamps act as identifiers here, so every record with this exact t is removed.
     */
    fun delete(ctx: Context, t: Long) = save(ctx, list(ctx).filter { it.t != t })

    fun streak(list: List<HistRec>): Int {
        val day = SimpleDateFormat("yyyyMMdd", Locale.US)
        val set = list.map { day.format(Date(it.t)) }.toSet()
        val c = Calendar.getInstance()
        // If today has no record, counting starts from yesterday. Records from yesterday and the
        // day before, with none today, give 2.
        if (day.format(c.time) !in set) c.add(Calendar.DAY_OF_YEAR, -1) // 今天还没用不算断
        var n = 0
        // Days are compared as local yyyyMMdd strings, and the first missing day stops the count.
        while (day.format(c.time) in set) { n++; c.add(Calendar.DAY_OF_YEAR, -1) }
        return n
    }

    fun clear(ctx: Context) = Prefs.get(ctx).edit().remove(K.HISTORY).apply()

    data class Stats(val sessions: Int, val chars: Int, val speechSec: Double, val savedMin: Double, val translated: Int, val today: Int)
    fun stats(list: List<HistRec>, now: Long = System.currentTimeMillis()): Stats {
        // Characters count only "voice" records, while speech time below sums every record.
        val chars = list.filter { it.kind == "voice" }.sumOf { it.chars }
        val sec = list.sumOf { it.speechMs } / 1000.0
        // Local midnight of now, used to count today's records.
        val today0 = Calendar.getInstance().apply { timeInMillis = now; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // Saved minutes are typing minutes minus speaking minutes, never below 0: 400 characters
        // and 120 seconds give 10 − 2 = 8.
        return Stats(list.size, chars, sec, maxOf(0.0, chars / TYPE_CPM - sec / 60.0), list.count { it.kind == "translate" }, list.count { it.t >= today0 })
    }
}
