/*
 * Suggests emoji for candidate words from a JSON table and splices them into the candidate list
 * right after the first entry. The table is parsed once, on the first lookup, through the injected
 * loader. If the loader is missing or throws, or parsing fails, an empty map is cached instead.
 * inject walks the leading candidates, and takeInto fills one shared output list and one shared
 * dedup set across all of those words.
 */
package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.PinyinCandidate

/**
 * 表情候選：依候選文字查 word -> emoji 表，把 emoji 插在首候選之後。
 * 查詢鍵：純 ASCII 詞轉小寫，其他沿用原字。
 * 每詞上限 3 個。
 */
object EmojiSuggest {
    @Volatile private var map: Map<String, List<String>>? = null

    /** 由呼叫端注入資料讀取，回傳 json 文字。 */
    @Volatile var loader: (() -> String)? = null

    /**
     * The volatile read skips the lock once the table is loaded, and the second check inside
     * synchronized keeps two threads from both parsing it.
     */
    private fun ensureLoaded(): Map<String, List<String>> = map ?: synchronized(this) {
        map ?: (runCatching { loader?.invoke()?.let { parse(it) } }.getOrNull()
            ?: emptyMap())
            .also { map = it }
    }

    /** 極簡 json 解析：{ "key": ["e1","e2"], ... }，手寫掃描。 */
    internal fun parse(json: String): Map<String, List<String>> {
        val out = HashMap<String, List<String>>(json.length / 30)
        var i = 0
        val n = json.length
        fun str(): String { // 讀 "..." 字串(含 \u、\n、\t 轉義)，i 停在收尾引號後
            i++ // 開引號
            val b = StringBuilder()
            while (i < n && json[i] != '"') {
                val c = json[i]
                if (c == '\\' && i + 1 < n) {
                    when (json[i + 1]) {
                        'u' -> { b.append(json.substring(i + 2, i + 6).toInt(16).toChar()); i += 6 }
                        'n' -> { b.append('\n'); i += 2 }
                        't' -> { b.append('\t'); i += 2 }
                        else -> { b.append(json[i + 1]); i += 2 }
                    }
                } else { b.append(c); i++ }
            }
            i++ // 收尾引號
            return b.toString()
        }
        // Stops only at a quote or a bracket, so colons, commas and whitespace never need their
        // own handling.
        fun skip() { while (i < n && json[i] != '"' && json[i] != '[' && json[i] != ']' && json[i] != '}') i++ }
        while (i < n) {
            skip()
            if (i >= n || json[i] == '}') break
            if (json[i] != '"') { i++; continue }
            val key = str()
            skip() // 到 [
            if (i >= n || json[i] != '[') continue
            i++
            val vs = ArrayList<String>(3)
            while (i < n) {
                skip()
                if (i >= n) break
                if (json[i] == ']') { i++; break }
                if (json[i] == '"') vs.add(str()) else i++
            }
            out[key] = vs
        }
        return out
    }

    /** 單詞查表(純 ASCII 詞先轉小寫)，最多回 limit 個。 */
    fun emojis(word: String, limit: Int = 3): List<String> {
        // Example: " Cat " becomes "cat", while "貓" contains a non-ASCII character and is looked
        // up unchanged.
        val key = word.trim().let { if (it.all { c -> c.code < 0x80 }) it.lowercase() else it }
        if (key.isEmpty()) return emptyList()
        return ensureLoaded()[key]?.take(limit) ?: emptyList()
    }

    private const val MAX_PER_WORD = 3
    /** 語境 emoji 候選：在首候選之後插入 emoji。
     *  只查前 8 個非 emoji 候選；同詞的 emoji 以 recents 命中排前；
     *  跨詞去重，總數上限 limit。 */
    fun inject(
        candidates: List<PinyinCandidate>,
        composing: String,
        recents: List<String>,
        limit: Int = 3,
    ): List<PinyinCandidate> {
        if (composing.isEmpty() || candidates.isEmpty() || limit <= 0) return candidates
        val recentSet = recents.toHashSet()
        val picked = HashSet<String>()
        val out = ArrayList<String>()
        var found = false
        for (c in candidates.take(8)) {
            if (c.isEmoji) continue // 跳過 emoji 候選
            if (!found) {
                val before = out.size
                takeInto(picked, out, recentSet, c.text, limit)
                if (out.size > before) found = true
            } else {
                takeInto(picked, out, recentSet, c.text, limit)
            }
            if (out.size >= limit) break
        }
        if (out.isEmpty()) return candidates
        val added = out.take(limit).map { PinyinCandidate(it, composing.length, true) }
        // The list is known to be non-empty here, so this is 1. Example: [你好, 妳好] with emoji e1
        // becomes [你好, e1, 妳好]. Each added candidate consumes composing.length characters, the
        // same span as the whole composing text.
        val insertAt = minOf(1, candidates.size) // 首候選保持在 index 0
        return candidates.subList(0, insertAt) + added + candidates.subList(insertAt, candidates.size)
    }

    private fun takeInto(
        picked: MutableSet<String>,
        out: MutableList<String>,
        recentSet: HashSet<String>,
        word: String,
        limit: Int,
    ) {
        val pool = emojis(word, MAX_PER_WORD)
            .sortedBy { if (it in recentSet) 0 else 1 } // 同組內 recents 命中排前(stable)
        for (e in pool) {
            // add returns false for an emoji already taken from an earlier word; that emoji is
            // skipped and does not count toward limit.
            if (!picked.add(e)) continue // 跨詞去重
            out.add(e)
            if (out.size >= limit) break
        }
    }

    /** 是否含 emoji 字元(OTHER_SYMBOL 類別 + 常見 emoji 區段)。 */
    fun isEmoji(t: String): Boolean = t.isNotEmpty() && t.codePoints().anyMatch {
        // Any single code point of type OTHER_SYMBOL, or inside either range, makes the whole
        // string count, so mixed text like "ok👍" also returns true.
        Character.getType(it) == Character.OTHER_SYMBOL.toInt() ||
            it in 0x1F000..0x1FAFF || it in 0x2600..0x27BF
    }
}
