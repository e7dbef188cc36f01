/*
 * Pack index record whose strong and weak term lists feed IdentityScorer.
 */
package com.ixdafen.kaikou.identity

/** 包索引条目。 */
data class IndexEntry(
    val id: String, val name: String, val nameEn: String, val order: Int,
    val keywords: List<String>, val size: Int, val sha256: String,
    val strong: List<String>,   // 强信号实体词（strong=true 子词）
    val weak: List<String>,     // 弱信号词
) {
    companion object {
        /**
         * Copies the pack's fields, sets size to 0 and sha256 to empty, and keeps only words of 2
         * or more characters, split by PackEntry.strong.
         */
        fun of(p: IdentityPack) = IndexEntry(
            id = p.id, name = p.name, nameEn = p.nameEn, order = p.order, keywords = p.keywords,
            size = 0, sha256 = "",
            strong = p.entries.filter { it.strong && it.w.length >= 2 }.map { it.w },
            weak = p.entries.filter { !it.strong && it.w.length >= 2 }.map { it.w },
        )
    }
}
