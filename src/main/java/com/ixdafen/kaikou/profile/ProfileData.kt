/*
 * Converts the saved profile to and from one JSON object holding notes and records arrays. It also
 * counts how many imported items still match the current word list.
 */
package com.ixdafen.kaikou.profile

import com.ixdafen.kaikou.NameEntry
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** 保存的个人资料：确认过的笔记和各来源的导入记录（存 prefs `profile_v1`）。 */
data class ProfileData(
    val notes: List<ProfileNote>,
    val records: List<ProfileImportRecord>,
) {
    /** 某来源的导入记录；没导入过为 null。 */
    fun record(source: String): ProfileImportRecord? = records.firstOrNull { it.source == source }

    /** 导入的词和名字中仍在词库里的个数（[source] 为 null 时统计所有来源，同词只计一次）。 */
    fun liveImportedCount(lexicon: List<NameEntry>, source: String? = null): Int {
        val live = lexicon.map { it.text.lowercase(Locale.ROOT) }.toSet()
        // The words and names from the chosen records are lowercased with Locale.ROOT and
        // deduplicated before counting, and so are the lexicon texts, so entries differing only in
        // case still match.
        return records.filter { source == null || it.source == source }
            .flatMap { it.words + it.names }.map { it.lowercase(Locale.ROOT) }.toSet()
            .count { it in live }
    }

    fun noteCount(source: String): Int = notes.count { it.source == source }

    val importedSources: List<String> get() = records.map { it.source }

    fun json(): String = JSONObject()
        .put("notes", JSONArray().apply { notes.forEach { put(it.json()) } })
        .put("records", JSONArray().apply { records.forEach { put(it.json()) } })
        .toString()

    companion object {
        /** 读 [json] 写的串；null 或损坏时为空资料。 */
        fun parse(raw: String?): ProfileData = runCatching {
            // A null raw makes !! throw, and a missing or non-object array element makes
            // getJSONObject throw. runCatching turns either case into empty data, so a single bad
            // element drops the whole profile.
            val o = JSONObject(raw!!)
            val n = o.optJSONArray("notes") ?: JSONArray()
            val r = o.optJSONArray("records") ?: JSONArray()
            ProfileData(
                (0 until n.length()).map { ProfileNote.of(n.getJSONObject(it)) },
                (0 until r.length()).map { ProfileImportRecord.of(r.getJSONObject(it)) },
            )
        }.getOrElse { ProfileData(emptyList(), emptyList()) }
    }
}
