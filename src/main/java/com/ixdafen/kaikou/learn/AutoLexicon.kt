/*
 * Learns heard text into a list of name entries and can reverse each write. learn returns a new
 * list plus an AutoResult: Added for a prepended auto entry, Marked with the previous auto and
 * heardAs values when an existing entry is re-marked, or Unchanged; undo takes the same text and
 * result to restore the list. Input lists are not modified in place.
 */
package com.ixdafen.kaikou.learn

import com.ixdafen.kaikou.NameEntry

/** 自动学习词表：每次写入或标记一条，结果可撤销。 */
object AutoLexicon {

    fun looksLikeName(t: String): Boolean {
        if (!t.matches(Regex("^[\\u4e00-\\u9fff]+$"))) return false
        // Only all-CJK strings of two or three characters whose first character is a listed
        // surname qualify, so a four-character string fails here.
        if (t.length !in 2..3) return false
        return t[0] in SURNAMES
    }

    /**
     * 听到 [text]，之前识别为 [heardAs]。返回 (新词表, 写入结果)。
     * 已被用户删除（[deleted]）且不在词表中的词不再自动加入。
     */
    fun learn(
        list: List<NameEntry>,
        text: String,
        heardAs: String,
        pinyinOf: (String) -> String,
        now: Long = System.currentTimeMillis(),
        deleted: Set<String> = emptySet(),
    ): Pair<List<NameEntry>, AutoResult> {
        val t = text.trim()
        if (t.length < 2) return list to AutoResult.Unchanged
        val idx = list.indexOfFirst { it.text == t }

        // Deleted text is skipped only when it is not already listed; a listed entry can still be
        // re-marked.
        if (idx < 0 && t in deleted) return list to AutoResult.Unchanged

        if (idx >= 0) {
            val old = list[idx]
            if (old.auto && old.heardAs == heardAs) return list to AutoResult.Unchanged
            val mut = list.toMutableList().apply {
                this[idx] = old.copy(auto = true, heardAs = heardAs)
            }
            return mut to AutoResult.Marked(old.auto, old.heardAs)
        }
        val entry = NameEntry(
            t, "", if (t.matches(Regex("^[\\u4e00-\\u9fff]+$"))) pinyinOf(t) else "",
            false, if (looksLikeName(t)) "person" else "term", true, heardAs, "auto", now
        )
        return (listOf(entry) + list) to AutoResult.Added
    }

    /** 撤销一次 [learn] 的结果。 */
    fun undo(list: List<NameEntry>, text: String, r: AutoResult): List<NameEntry> = when (r) {
        AutoResult.Unchanged -> list
        is AutoResult.Added -> list.filterNot { it.text == text }
        is AutoResult.Marked -> list.map {
            if (it.text == text) it.copy(auto = r.prevAuto, heardAs = r.prevHeardAs) else it
        }
    }

    private val SURNAMES =
        ("王李张刘陈杨黄赵吴周徐孙马朱胡郭何高林罗郑梁谢宋唐许韩冯邓曹彭曾肖田董袁潘" +
            "于蒋蔡余杜叶程苏魏吕丁任沈姚卢姜崔钟谭陆汪范金石廖贾夏韦付方白邹孟熊秦邱江" +
            "尹薛闫段雷侯龙史陶黎贺顾毛郝龚邵万钱严覃武戴莫孔向汤").toSet()
}
