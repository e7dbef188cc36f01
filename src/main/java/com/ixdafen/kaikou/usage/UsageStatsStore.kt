package com.ixdafen.kaikou.usage

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device usage aggregates with bounded in-memory buffering. Capture appends
 * to RAM and persists only each [FLUSH_EVERY] events; [flush] (also run when
 * building a [batch]) merges the buffer into the file.
 *
 * Wipe discards pending aggregates too, so a deletion cannot later be
 * resurrected by an older in-memory buffer.
 */
class UsageStatsStore(private val file: File) {

    private val lock = Any()
    // Guarded by [lock]. Capture hot path mutates only this map until a flush.
    private var pending = HashMap<String, UsageDay>()
    private var pendingCount = 0

    /**
     * Capture a voice commit. packIndex maps every known lexicon surface ->
     * the pack ids that carry it (missing = unknown word).
     */
    fun recordVoice(
        words: List<String>, field: UsageField,
        packIndex: Map<String, List<String>>, now: Long
    ) = add(words, voice = true, field, packIndex, now)

    /** Capture a typed (candidate-bar pick) word. */
    fun recordTyped(
        word: String, field: UsageField,
        packIndex: Map<String, List<String>>, now: Long
    ) = add(listOf(word), voice = false, field, packIndex, now)

    /**
     * Capture several typed words as a single event.
     */
    fun recordTypedWords(
        words: List<String>, field: UsageField,
        packIndex: Map<String, List<String>>, now: Long
    ) = add(words, voice = false, field, packIndex, now)

    private fun add(
        words: List<String>, voice: Boolean, field: UsageField,
        packIndex: Map<String, List<String>>, now: Long
    ) {
        synchronized(lock) {
            val key = dayKey(now)
            val day = pending.getOrPut(key) { UsageDay() }
            // Each call is one event however many words it carries, so an empty list still counts
            // a commit or pick.
            if (voice) day.voiceCommits += 1 else day.typedPicks += 1
            day.fields[field.id] = (day.fields[field.id] ?: 0) + 1
            // Once a day holds MAX_WORDS_PER_DAY distinct words, new words are skipped with their
            // pack counts, while words already present keep counting.
            words.forEach { w ->
                if (w !in day.words && day.words.size >= MAX_WORDS_PER_DAY) return@forEach
                // Slot 0 counts voice uses and slot 1 typed uses.
                val vt = day.words.getOrPut(w) { intArrayOf(0, 0) }
                vt[if (voice) 0 else 1] += 1
                packIndex[w].orEmpty().forEach { pack ->
                    day.packs[pack] = (day.packs[pack] ?: 0) + 1
                }
            }
            // Counts events, not words, so a flush happens on the 20th call.
            pendingCount++
            if (pendingCount >= FLUSH_EVERY) flushLocked(now)
        }
    }

    /** Merge the RAM-pending aggregates into the persisted store and save. */
    fun flush(now: Long = System.currentTimeMillis()) {
        synchronized(lock) { flushLocked(now) }
    }

    private fun flushLocked(now: Long) {
        if (pendingCount == 0) return
        val all = load()
        pending.forEach { (key, pday) ->
            all[key] = UsageDay.merge(all[key] ?: UsageDay(), pday)
        }
        // Keeps today and the previous six day keys. The fixed +08:00 offset has no DST, so each
        // 24-hour step lands on a distinct day.
        val keep = (0 until KEEP_DAYS)
            .map { dayKey(now - it * 24 * 60 * 60_000L) }.toSet()
        val pruned = all.filterKeys { it in keep }
        save(pruned)
        // Cleared only after the merged result has been handed to save.
        pending = HashMap()
        pendingCount = 0
    }

    /**
     * A missing or unreadable file yields an empty map, so the next save replaces it with only
     * what is merged in.
     */
    fun load(): MutableMap<String, UsageDay> = runCatching {
        val obj = JSONObject(file.readText()).getJSONObject("days")
        HashMap<String, UsageDay>().also { map ->
            for (key in obj.keys()) map[key] = UsageDay.of(obj.getJSONObject(key))
        }
    }.getOrDefault(HashMap())

    /**
     * Errors are caught here and not thrown to the caller.
     */
    private fun save(days: Map<String, UsageDay>) = runCatching {
        val obj = JSONObject()
        for ((key, day) in days) obj.put(key, day.json())
        // Write a temp file then rename, so a reader sees either the old or the new file.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(JSONObject().put("days", obj).toString())
        tmp.renameTo(file)
    }

    /** Delete every day, including pending aggregates. */
    fun wipe() = synchronized(lock) {
        pending = HashMap(); pendingCount = 0
        // Unit makes wipe return Unit rather than the Boolean from delete.
        file.delete(); Unit
    }

    /** Drop specific days from the persisted store. */
    fun remove(days: List<String>) {
        synchronized(lock) {
            val all = load()
            days.forEach { all.remove(it) }
            save(all)
        }
    }

    /**
     * Build the upload batch: every day strictly before today's Beijing key
     * (never upload a live day), newest KEEP_DAYS, with the per-day upload
     * floor + [UsageFilter] applied to words; pack/field aggregates are
     * sent unfiltered. Returns the JSON and the day keys it contains, or null
     * when there is nothing to send.
     */
    fun batch(
        sid: String, locale: String?, appVersion: String?, now: Long
    ): Pair<JSONObject, List<String>>? {
        flush(now) // Pending events must be persisted before export.
        val today = dayKey(now)
        val all = load()
        val days = all.keys.filter { it < today } // lexicographic == date order
            .sorted().takeLast(KEEP_DAYS)
        // Null when no day before today exists.
        if (days.isEmpty()) return null
        val dayArr = JSONArray()
        for (key in days) {
            // Keys come from all.keys, so the lookup always finds the day.
            val day = all[key]!!
            // Ranked by total count, descending, then alphabetically, so the 300-word cut is
            // deterministic. A word with v=1 and t=1 meets the floor of 2.
            val words = day.words.entries
                .map { (w, vt) -> Triple(w, vt[0], vt[1]) }
                .filter { it.second + it.third >= UPLOAD_MIN_COUNT && UsageFilter.wordOK(it.first) }
                .sortedWith(compareByDescending<Triple<String, Int, Int>> { it.second + it.third }
                    .thenBy { it.first })
                .take(UPLOAD_MAX_WORDS)
            dayArr.put(JSONObject()
                .put("day", key)
                .put("words", JSONArray().also { arr ->
                    words.forEach { (w, v, t) ->
                        arr.put(JSONObject().put("w", w).put("v", v).put("t", t))
                    }
                })
                .put("packs", JSONObject(day.packs.toMap()))  // full pack counts
                .put("fields", JSONObject(day.fields.toMap()))
                .put("totals", JSONObject()
                    .put("voice_commits", day.voiceCommits)
                    .put("typed_picks", day.typedPicks)))
        }
        return JSONObject()
            .put("v", 1)
            .put("sid", sid)
            .put("platform", "android")
            .put("days", dayArr)
            .apply {
                // Absent values are left out rather than written as null.
                if (locale != null) put("locale", locale)
                if (appVersion != null) put("app_version", appVersion)
            } to days
    }

    companion object {
        const val KEEP_DAYS = 7
        const val MAX_WORDS_PER_DAY = 2000
        /** Contribution tuning: per-day minimum count and per-day word cap. */
        const val UPLOAD_MIN_COUNT = 2
        const val UPLOAD_MAX_WORDS = 300
        /** Persist pending aggregates after this many captured events. */
        private const val FLUSH_EVERY = 20
        /** Beijing calendar day key — the client's own wall clock, lexicographic
         *  == chronological. */
        fun dayKey(ms: Long): String {
            // SimpleDateFormat is not thread-safe, and a fresh instance per call avoids sharing
            // one.
            val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Fixed offset, so day keys do not depend on the device time zone.
            f.timeZone = TimeZone.getTimeZone("GMT+08:00")
            return f.format(Date(ms))
        }
    }
}
