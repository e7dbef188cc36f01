/*
 * Stores the user's name list, name-deletion tombstones and glossary as JSON strings in shared
 * preferences. The parse functions turn any parse error into an empty result and drop blank
 * entries. Deleting a name saves the shortened list first, then stamps the name with the current
 * millisecond time in the tombstone object. All writes use apply.
 */
package com.ixdafen.kaikou

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** 用户数据:人名表、删名墓碑(名字 → 删除时间)、术语表,都存在 prefs。 */
object UserData {
    private fun sharedPrefs(ctx: Context): SharedPreferences = Prefs.get(ctx)

    // —— 名字 ——
    fun names(ctx: Context): List<NameEntry> =
        parseNames(sharedPrefs(ctx).getString("user_names", null))

    /** 把存的 JSON 串解析成人名表(解析失败返回空表;空白名字丢掉)。 */
    fun parseNames(raw: String?): List<NameEntry> {
        if (raw == null) return emptyList()
        // One malformed element makes the whole list empty, not just that entry.
        return runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).map { NameEntry.of(a.getJSONObject(it)) }
        }.getOrElse { emptyList() }
            .filter { it.text.isNotBlank() }
    }

    fun saveNames(ctx: Context, list: List<NameEntry>) {
        val a = JSONArray()
        list.forEach { a.put(it.json()) }
        sharedPrefs(ctx).edit().putString("user_names", a.toString()).apply()
    }

    /** 删一个名字:从表里拿掉 + 记墓碑(名字 → 删的时间)。
     *  返回删后的表。 */
    fun deleteName(ctx: Context, list: List<NameEntry>, text: String): List<NameEntry> {
        // Every entry with this exact text is removed, so duplicates go together.
        val newList = list.filter { it.text != text }
        saveNames(ctx, newList)
        val del = deleted(ctx).toMutableMap()
        // An existing tombstone for the same name gets the new time.
        del[text] = System.currentTimeMillis()
        val obj = JSONObject()
        // 最多留最新的 300 条墓碑
        del.entries.sortedByDescending { it.value }.take(300).forEach { obj.put(it.key, it.value) }
        sharedPrefs(ctx).edit().putString("user_names_deleted", obj.toString()).apply()
        return newList
    }

    /** 删名墓碑表:名字 → 删的时间。 */
    fun deleted(ctx: Context): Map<String, Long> {
        return runCatching {
            // This return leaves deleted itself, since runCatching is inline, so a missing key
            // yields an empty map.
            val o = sharedPrefs(ctx).getString("user_names_deleted", null) ?: return emptyMap()
            val obj = JSONObject(o)
            val m = mutableMapOf<String, Long>()
            // A single value that is not a number makes the whole map empty.
            obj.keys().forEach { m[it] = obj.getLong(it) }
            m
        }.getOrElse { emptyMap() }
    }

    /** 拿掉一个名字的删名墓碑。 */
    fun clearDeleted(ctx: Context, text: String) {
        val cur = deleted(ctx)
        // Returns early without writing when there is no tombstone for this name.
        if (!cur.containsKey(text)) return
        val obj = JSONObject()
        cur.filterKeys { it != text }.forEach { (k, v) -> obj.put(k, v) }
        sharedPrefs(ctx).edit().putString("user_names_deleted", obj.toString()).apply()
    }

    // —— 术语表 ——
    fun glossary(ctx: Context): List<GlossEntry> =
        parseGlossary(sharedPrefs(ctx).getString("user_glossary", null))

    /** 把存的 JSON 串解析成术语表(解析失败返回空表;zh 或 en 为空白的条目丢掉)。 */
    fun parseGlossary(raw: String?): List<GlossEntry> {
        if (raw == null) return emptyList()
        return runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                // optString gives an empty string for a missing key, which the filter below then
                // drops.
                GlossEntry(o.optString("zh"), o.optString("en"))
            }
        }.getOrElse { emptyList() }
            .filter { it.zh.isNotBlank() && it.en.isNotBlank() }
    }

    fun saveGlossary(ctx: Context, list: List<GlossEntry>) {
        val a = JSONArray()
        // Only the first 300 entries in list order are stored, while saveNames keeps every name.
        list.take(300).forEach { a.put(JSONObject().put("zh", it.zh).put("en", it.en)) }
        sharedPrefs(ctx).edit().putString("user_glossary", a.toString()).apply()
    }
}
