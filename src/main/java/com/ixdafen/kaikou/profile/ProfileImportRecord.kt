/*
 * Stores one batch import and converts it to and from JSON; json and of use the same four keys.
 */
package com.ixdafen.kaikou.profile

import org.json.JSONArray
import org.json.JSONObject

/**
 * 一次批量导入的记录：来源、时间和导入的词与名字。
 */
data class ProfileImportRecord(
    val source: String,
    val date: Long,
    val words: List<String>,
    val names: List<String>,
) {
    val itemCount: Int get() = words.size + names.size

    fun json(): JSONObject = JSONObject()
        .put("source", source)
        .put("date", date)
        .put("words", JSONArray(words))
        .put("names", JSONArray(names))

    companion object {
        // A missing array gives an empty list.
        private fun strs(a: JSONArray?): List<String> =
            (0 until (a?.length() ?: 0)).map { a!!.getString(it) }

        // Absent source or date fall back to the optString and optLong defaults, an empty string
        // and zero.
        fun of(o: JSONObject): ProfileImportRecord = ProfileImportRecord(
            source = o.optString("source"),
            date = o.optLong("date"),
            words = strs(o.optJSONArray("words")),
            names = strs(o.optJSONArray("names")),
        )
    }
}
