/*
 * Compiles parsed identity packs into input-side data: a lookup layer and a ranked hotword list.
 * `strings` reads JSON string arrays, such as pack keywords.
 */
package com.ixdafen.kaikou.identity

import com.ixdafen.kaikou.pinyin.IdentityLayer
import org.json.JSONArray

/** JSON 数组里的非空白字符串；数组为 null 时返回空表。 */
fun strings(array: JSONArray?): List<String> {
    if (array == null) return emptyList()
    return (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
}

/**
 * 把一组锦囊编译成输入侧原语层（只含 py 非空的条目）。
 * 返回 null = 没有可用词条（没装任何包/包全空）。
 */
fun layerOf(packs: List<IdentityPack>): IdentityLayer? {
    if (packs.isEmpty()) return null
    // Entries from every pack are merged, keeping only those with initials, while all pack ids are
    // passed.
    val layer = IdentityLayer(
        packs.flatMap { pack ->
            pack.entries.filter { it.py.isNotBlank() }.map { Triple(it.w, it.py, it.wt) }
        },
        packs.map { it.id },
    )
    return if (layer.isEmpty()) null else layer
}

/**
 * 热词表：各包按 order 排序，每包取 `hot=1` 的词按 wt 降序，
 * 再各包轮流取词、去重并截断到 [limit]。
 */
fun hotwordsOf(packs: List<IdentityPack>, limit: Int = 60): List<String> {
    val buckets = packs.sortedBy { it.order }.map { pack ->
        pack.entries.filter { it.hot }.sortedByDescending { it.wt }.map { it.w }
    }
    // Insertion order keeps the round-robin ranking, and a word repeated across packs is kept once
    // without using up the limit.
    val out = LinkedHashSet<String>()
    var i = 0
    // Buckets [a, b, c] and [x] with limit 3 give a, x, b.
    while (out.size < limit && buckets.any { i < it.size }) {
        for (b in buckets) {
            if (i < b.size && out.size < limit) out.add(b[i])
        }
        i++
    }
    return out.toList()
}
