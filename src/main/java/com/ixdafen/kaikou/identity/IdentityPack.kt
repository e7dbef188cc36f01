package com.ixdafen.kaikou.identity

import org.json.JSONArray
import org.json.JSONObject

/**
 * 锦囊包（identity pack）。
 *
 * 结构：
 * ```
 * {
 *   "format": "kaikou-identity-pack", "version": 1,
 *   "id": "...", "name": "...", "name_en": "...",
 *   "order": 10, "keywords": ["...", ...],
 *   "pack_version": 1,          // 可省略，省略时取 updated 的数字版
 *   "entries": [{ "w": "...", "py": "...", "wt": 80, "hot": 1 }, ...]
 * }
 * ```
 * 条目字段：`w` 词条 · `py` 首字母串（可省）· `wt` 权重（默认 50）· `hot` 是否热词
 * （省略=false）· `sig` 签名序号 key（可省）。
 */
data class IdentityPack(
    val id: String,
    /** 中文标签；包没写则回退到 [id]。 */
    val name: String,
    /** 英文标签；包没写则回退到 [id]。 */
    val nameEn: String,
    /** 建议展示顺序（越小越靠前）。 */
    val order: Int,
    val keywords: List<String>,
    /** pack_version；缺省时取 updated 去掉 "-" 后的数字，再缺省为 1。 */
    val version: Int,
    val entries: List<PackEntry>,
) {
    companion object {
        const val FORMAT = "kaikou-identity-pack"
        /** 认得的最新 format version；文件版本大于此拒载。 */
        const val MAX_VERSION = 1

        /** 解析失败或格式/版本不符时返回 null。 */
        fun parse(text: String): IdentityPack? { return try {
            val obj = JSONObject(text)
            // A missing "format" reads as an empty string, so it is rejected as well.
            if (obj.optString("format") != FORMAT) return null
            // A file with no "version" counts as 99 and is rejected, so every pack has to declare
            // its version.
            if (obj.optInt("version", 99) > MAX_VERSION) return null
            val id = obj.getString("id")
            if (id.isBlank()) return null
            val arr = obj.optJSONArray("entries") ?: JSONArray()
            val entries = ArrayList<PackEntry>(arr.length())
            for (i in 0 until arr.length()) {
                // A non-object element throws here, and the catch below turns the whole pack into
                // null rather than skipping it.
                val e = arr.getJSONObject(i)
                val w = e.optString("w")
                // Entries with a blank word are dropped, while a blank py is kept for the hot-word
                // list.
                if (w.isBlank()) continue
                entries += PackEntry(
                    w = w,
                    py = e.optString("py"),
                    wt = e.optInt("wt", 50),
                    hot = e.optInt("hot", 0) != 0,
                    sig = if (e.has("sig")) e.optInt("sig") else null,
                )
            }
            IdentityPack(
                id = id,
                name = obj.optString("name", id),
                nameEn = obj.optString("name_en", id),
                order = obj.optInt("order", 999),
                keywords = strings(obj.optJSONArray("keywords")),
                version = if (obj.has("pack_version")) obj.optInt("pack_version")
                else obj.optString("updated").replace("-", "").toIntOrNull() ?: 1,
                entries = entries,
            )
        } catch (_: Throwable) {
            null
        } }
    }
}
