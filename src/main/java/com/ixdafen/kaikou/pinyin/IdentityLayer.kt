/*
 * Indexes identity-pack words by pinyin, so PinyinEngine can look them up by the full letter key
 * or by the syllable-initials key.
 */
package com.ixdafen.kaikou.pinyin

/**
 * 身份词包编译出的输入侧词层：条目为 (词, 拼音, 权重)，[packIds] 是来源包。
 * 拼音可连写或以空格分隔音节；按全拼键和首字母键都能查到，供 [PinyinEngine] 提升或补入候选。
 */
class IdentityLayer(
    val entries: List<Triple<String, String, Int>>,
    val packIds: List<String>,
) {
    private val byKey: Map<String, List<Pair<String, Int>>> by lazy {
        val m = HashMap<String, MutableList<Pair<String, Int>>>()
        for ((w, py, wt) in entries) {
            val k = py.lowercase().filter { it in 'a'..'z' }
            if (w.isBlank() || k.isEmpty()) continue
            val parts = py.lowercase().split(' ').filter { it.isNotEmpty() }
            val sy = if (parts.size > 1) parts else PinyinSyllables.split(k)
            // Spaced pinyin gives the syllables directly; otherwise the letters are split.
            // Example: "zhang san" is filed under zhangsan and zs. If no syllables come out, only
            // the full key is used.
            val ik = sy?.joinToString("") { it.take(1) }
            for (key in setOfNotNull(k, ik)) m.getOrPut(key) { mutableListOf() }.add(w to wt)
        }
        m
    }

    fun isEmpty(): Boolean = entries.isEmpty()

    /** 全拼或首字母键为 [key] 的 (词, 权重)。 */
    fun lookup(key: String): List<Pair<String, Int>> = byKey[key] ?: emptyList()
}
