package com.ixdafen.kaikou.identity

import org.json.JSONObject

/**
 * 包索引（内置种子 assets/identity/idindex.json 与服务端 `/packs/v1/index` 同一格式）：
 * ```
 * {
 *   "format": "kaikou-identity-index", "version": 1,
 *   "packs": [{ "id": "...", "name": "...", "name_en": "...", "order": 10, "keywords": ["..."],
 *               "size": 1234, "sha256": "...", "strong": ["..."], "weak": ["..."] }, ...],
 *   "recs": [{ "id": "...", "score": 0.8 }, ...]      // 仅服务端；按 sid 推荐
 * }
 * ```
 * 解析失败或格式/版本不符时返回 null。
 */
object IdentityIndex {
    const val FORMAT = "kaikou-identity-index"
    const val MAX_VERSION = 1

    fun parseSeed(text: String): List<IndexEntry>? = parseServer(text, null)?.first

    /** 服务端条目缺 strong/weak 时沿用种子里同 id 条目的词。 */
    fun parseServer(text: String?, seed: List<IndexEntry>?): Pair<List<IndexEntry>, List<PackRecommendation>>? = runCatching {
        val obj = JSONObject(text!!)
        require(obj.optString("format") == FORMAT && obj.optInt("version", 99) <= MAX_VERSION)
        val arr = obj.getJSONArray("packs")
        val entries = (0 until arr.length()).map { i ->
            val e = arr.getJSONObject(i)
            val id = e.getString("id")
            val s = seed?.firstOrNull { it.id == id }
            IndexEntry(
                id = id, name = e.optString("name", id), nameEn = e.optString("name_en", id),
                order = e.optInt("order", 999), keywords = strings(e.optJSONArray("keywords")),
                size = e.optInt("size", 0), sha256 = e.optString("sha256"),
                strong = if (e.has("strong")) strings(e.optJSONArray("strong")) else s?.strong ?: emptyList(),
                weak = if (e.has("weak")) strings(e.optJSONArray("weak")) else s?.weak ?: emptyList(),
            )
        }.filter { it.id.isNotBlank() }
        val recs = obj.optJSONArray("recs")
        Pair(entries, (0 until (recs?.length() ?: 0)).map { i ->
            recs!!.getJSONObject(i).let { PackRecommendation(it.getString("id"), it.optDouble("score", 0.0)) }
        })
    }.getOrNull()
}
