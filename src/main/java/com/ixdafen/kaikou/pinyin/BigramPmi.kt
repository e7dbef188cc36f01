/*
 * Holds two PMI maps keyed by "prev\tnext": one for word pairs and one for single-character pairs.
 * They are built from tab-separated UTF-8 text by parse or parseIos and read back through pmi. A
 * lookup tries the word pair first. If that fails, it tries the last character of prev against the
 * first character of next. A pair found in neither map scores 0.
 */
package com.ixdafen.kaikou.pinyin

/**
 * 二元语法 PMI 表，来自词库可选的 bgp 表（name, part, data），同名块按 part 顺序拼接。
 *
 * 块格式：UTF-8 文本，每行一条，字段以 `\t` 分隔，pmi 为十进制小数：
 * - `w` 块（词级）：`前词\t后词\tpmi`
 * - `c` 块（字级，词级查不到时取前词末字与后词首字）：`前字\t后字\tpmi`
 * - `ios` 块：两种合在一块，行首多一列 `w` 或 `c`：`w\t前词\t后词\tpmi`
 *
 * 前词为空串的行是句首边界分（[boundary] 为真）。格式不对的行跳过。
 */
class BigramPmi private constructor(
    private val w: Map<String, Double>,
    private val c: Map<String, Double>,
) {
    /** 表中有句首边界行。 */
    val boundary: Boolean = w.keys.any { it.startsWith("\t") } || c.keys.any { it.startsWith("\t") }

    /** 词级条目数。 */
    val words: Int get() = w.size

    /** 字级条目数。 */
    val chars: Int get() = c.size

    /**
     * Example: pmi("", "你好") returns the boundary row "\t你好" if one exists. Otherwise
     * prev.takeLast(1) is empty, so the character key looked up is "\t你".
     */
    fun pmi(prev: String, next: String): Double {
        w["$prev\t$next"]?.let { return it }
        if (next.isEmpty()) return 0.0
        return c["${prev.takeLast(1)}\t${next.take(1)}"] ?: 0.0
    }

    companion object {
        val EMPTY = BigramPmi(emptyMap(), emptyMap())

        /** 解析 `ios` 合并块。 */
        fun parseIos(data: ByteArray): BigramPmi {
            val w = HashMap<String, Double>(); val c = HashMap<String, Double>()
            for (line in String(data, Charsets.UTF_8).lineSequence()) {
                val p = line.split('\t'); if (p.size != 4) continue
                val v = p[3].toDoubleOrNull() ?: continue
                when (p[0]) { "w" -> w["${p[1]}\t${p[2]}"] = v; "c" -> c["${p[1]}\t${p[2]}"] = v }
            }
            return BigramPmi(w, c)
        }

        /** 解析 `w`（词级）与 `c`（字级）两块；空块即无该级数据。 */
        fun parse(w: ByteArray, c: ByteArray): BigramPmi = BigramPmi(table(w), table(c))

        private fun table(data: ByteArray): Map<String, Double> {
            val m = HashMap<String, Double>()
            for (line in String(data, Charsets.UTF_8).lineSequence()) {
                // Splitting on every tab means a line with an extra tab has the wrong field count
                // and is skipped. When a pair appears on several lines, the later value overwrites
                // the earlier one.
                val p = line.split('\t'); if (p.size != 3) continue
                m["${p[0]}\t${p[1]}"] = p[2].toDoubleOrNull() ?: continue
            }
            return m
        }
    }
}
