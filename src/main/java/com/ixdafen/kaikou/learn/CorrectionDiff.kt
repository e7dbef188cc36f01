/*
 * Learns word replacement pairs from a user's edit. `extract` tokenizes both texts, finds
 * LCS-based difference hunks and rejects the whole edit if it changed too much or has more than
 * three hunks. It then trims and widens each hunk and keeps the pairs that pass `acceptable`.
 * `kind` decides every token's class, which drives both tokenizing and the trimming rules.
 * `looksProper` is a standalone check on one string.
 */
package com.ixdafen.kaikou.learn

import java.util.Locale

/**
 * 用户改写的词对提取:对比原文与改后文本,把差异拆成「原词 → 改后用词」对。
 *
 * 宁可少收不要污染词库:改动过大、差异块过多、或不过 [acceptable] 质量闸的一律丢弃;
 * 纯标点/空白块不保存,只有两侧都剩内容的块才成对。
 */
object CorrectionDiff {

    /**
     * These limits apply in `acceptable` to the right-hand text only; the wrong-hand text may be
     * up to twice MAX_CHARS long. MAX_HAN counts Han tokens and MAX_LATIN_WORDS counts merged
     * Latin tokens.
     */
    const val MAX_CHARS = 32
    const val MAX_HAN = 12
    const val MAX_LATIN_WORDS = 4

    enum class Kind { LATIN, HAN, SPACE, PUNCT, OTHER }
    data class Tok(val text: String, val kind: Kind)

    /**
     * Branch order matters. Space-like characters come first, then ASCII letters and digits; the
     * apostrophe and hyphen join words so "don't" stays one token. Two CJK ideograph ranges are
     * Han, and the rest goes by Unicode category. Non-ASCII letters become LATIN, and a tab falls
     * to OTHER.
     */
    fun kind(cp: Int): Kind = when {
        cp == ' '.code || cp == '\n'.code || cp == '\r'.code || cp == '\u3000'.code -> Kind.SPACE
        cp < 128 && Character.isLetterOrDigit(cp) -> Kind.LATIN
        cp == '\''.code || cp == '-'.code -> Kind.LATIN          // don't / 半角连字符分写体
        cp in 0x3400..0x9FFF || cp in 0xF900..0xFAFF -> Kind.HAN
        else -> when (Character.getType(cp).toByte()) {
            Character.OTHER_PUNCTUATION, Character.INITIAL_QUOTE_PUNCTUATION,
            Character.FINAL_QUOTE_PUNCTUATION, Character.DASH_PUNCTUATION,
            Character.START_PUNCTUATION, Character.END_PUNCTUATION,
            Character.CONNECTOR_PUNCTUATION, Character.MATH_SYMBOL,
            Character.CURRENCY_SYMBOL, Character.MODIFIER_SYMBOL,
            Character.OTHER_SYMBOL -> Kind.PUNCT
            else -> if (Character.isLetterOrDigit(cp)) Kind.LATIN else Kind.OTHER
        }
    }

    /** 拉丁词合并(多字词按词算块),其余逐字符。 */
    fun tokenize(s: String): List<Tok> {
        // Walks by code point so surrogate pairs stay whole. Runs of LATIN merge into one token,
        // so "iOS 14," yields "iOS", " ", "14", ",".
        val out = ArrayList<Tok>()
        val word = StringBuilder()
        var inWord = false
        var i = 0
        fun flush() {
            if (inWord && word.isNotEmpty()) out.add(Tok(word.toString(), Kind.LATIN))
            word.setLength(0); inWord = false
        }
        while (i < s.length) {
            val cp = Character.codePointAt(s, i)
            val text = String(Character.toChars(cp)); i += Character.charCount(cp)
            val k = kind(cp)
            when {
                k == Kind.LATIN && inWord -> word.append(text)
                k == Kind.LATIN -> { flush(); word.append(text); inWord = true }
                else -> { flush(); out += Tok(text, k) }
            }
        }
        flush()
        return out
    }

    // ── LCS + 连续差异块 ─────────────────────────────────────────

    data class Hunk(var aLo: Int, var aHi: Int, var bLo: Int, var bHi: Int)

    /**
     * Builds a suffix LCS table where dp[i][j] is the LCS length of a[i..] and b[j..]. It walks
     * both lists, collecting maximal non-matching stretches as half-open ranges [aLo,aHi) and
     * [bLo,bHi).
     */
    fun hunks(a: List<Tok>, b: List<Tok>): List<Hunk> {
        val n = a.size; val m = b.size
        /**
         * Stops at 40,000 cells, for example 200 by 200 tokens; the empty result makes `extract`
         * learn nothing.
         */
        if (n * m > 40_000) return emptyList()             // 超长句放弃,宁缺勿误
        val dp = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) for (j in m - 1 downTo 0)
            dp[i][j] = if (a[i] == b[j]) dp[i + 1][j + 1] + 1 else maxOf(dp[i + 1][j], dp[i][j + 1])
        val out = ArrayList<Hunk>()
        var i = 0; var j = 0; var cur: Hunk? = null
        while (i < n || j < m) {
            if (i < n && j < m && a[i] == b[j]) { cur?.let { out += it }; cur = null; i++; j++ }
            else if (j < m && (i == n || dp[i][j + 1] >= dp[i + 1][j])) {
                val c = cur ?: Hunk(i, i, j, j).also { cur = it }; j++; c.bHi = j; c.aHi = i
            } else {
                val c = cur ?: Hunk(i, i, j, j).also { cur = it }; i++; c.aHi = i; c.bHi = j
            }
        }
        cur?.let { out += it }
        // 相邻块之间两侧都至多隔一个相同的空白 token 时,并成一个连续块。
        val merged = ArrayList<Hunk>()
        /**
         * For example, "teh cat" to "the dog" gives hunks [0,1)/[0,1) and [2,3)/[2,3). The single
         * shared space between them merges these into [0,3)/[0,3).
         */
        for (h in out) {
            val last = merged.lastOrNull()
            if (last != null) {
                val ats = a.subList(last.aHi, h.aLo); val bts = b.subList(last.bHi, h.bLo)
                if (ats.size == bts.size && ats.size <= 1 && ats.all { it.kind == Kind.SPACE }) {
                    last.aHi = h.aHi; last.bHi = h.bHi; continue
                }
            }
            merged += h.copy()
        }
        return merged
    }

    private fun join(t: List<Tok>) = t.joinToString("") { it.text }

    // ── 对外 API ─────────────────────────────────────────────────

    /** 原词 → 用词对列表(空列表 = 不学)。 */
    fun extract(original: String, edited: String): List<CorrectionPair> {
        fun isContent(t: Tok) = t.kind == Kind.LATIN || t.kind == Kind.HAN

        // 截断是否可取:两段(去空白、小写)有共享字符,或截掉一侧的相邻内容类型与保留段末尾内容类型不同
        fun cutOK(a: List<Tok>, b: List<Tok>, aLo: Int, aHi: Int, bLo: Int, bHi: Int, neighbor: Kind?): Boolean {
            val setA = join(a.subList(aLo, aHi)).lowercase(Locale.ROOT).filter { !it.isWhitespace() }.toSet()
            val setB = join(b.subList(bLo, bHi)).lowercase(Locale.ROOT).filter { !it.isWhitespace() }.toSet()
            if ((setA intersect setB).isNotEmpty()) return true
            val lastKind = b.subList(bLo, bHi).lastOrNull { isContent(it) }?.kind
            // With no shared character, the cut is accepted only when the content beyond it is of
            // another kind than the kept part's last content, such as Latin after Han.
            return neighbor != null && neighbor != lastKind
        }

        // Identical or empty input learns nothing.
        if (original == edited || original.isEmpty() || edited.isEmpty()) return emptyList()
        val ta = tokenize(original); val tb = tokenize(edited)
        val hs = hunks(ta, tb); if (hs.isEmpty()) return emptyList()
        // `changed` counts original-side tokens inside hunks. With 10 tokens, 6 or more of them
        // content, 7 changed exceeds 6 and the edit is dropped. Originals with fewer than 6
        // content tokens skip this ratio check.
        val changed = hs.sumOf { it.aHi - it.aLo }
        val content = ta.count { it.kind == Kind.LATIN || it.kind == Kind.HAN }
        if (content >= 6 && changed > ta.size * 0.6) return emptyList()    // 改动过大,不学
        if (hs.size > 3) return emptyList()                                // 差异块过多,不学
        val out = ArrayList<CorrectionPair>()
        for (h0 in hs) {
            // Works on a copy so the boundary changes below do not alter `hs`.
            val h = h0.copy()
            val n = ta.subList(h.aLo, h.aHi).count { isContent(it) }
            // 块延伸到两句末尾:右侧只留与原词等量的内容 token,其后的续写在可切边界处截掉
            if (n > 0 && h.aHi == ta.size && h.bHi == tb.size) {
                var seen = 0
                for (k in h.bLo until h.bHi) {
                    if (isContent(tb[k]) && ++seen == n) {
                        val cut = k + 1
                        val next = if (cut < h.bHi) tb.subList(cut, h.bHi).firstOrNull { isContent(it) }?.kind else null
                        if (cut < h.bHi && (tb[cut].kind == Kind.SPACE || tb[cut].kind == Kind.PUNCT ||
                                tb[k].kind == Kind.HAN && tb[cut].kind == Kind.HAN) &&
                            cutOK(ta, tb, h.aLo, h.aHi, h.bLo, cut, next)
                        ) h.bHi = cut
                        break
                    }
                }
            }
            // 块从两句开头起:右侧从后往前只留与原词等量的内容 token,前面插入的部分在可切边界处截掉
            if (n > 0 && h.aLo == 0 && h.bLo == 0) {
                var seen = 0
                for (k in h.bHi - 1 downTo h.bLo) {
                    if (isContent(tb[k]) && ++seen == n) {
                        val prev = k - 1
                        val before = tb.subList(h.bLo, k).lastOrNull { isContent(it) }?.kind
                        if (prev >= h.bLo && (tb[prev].kind == Kind.SPACE || tb[prev].kind == Kind.PUNCT ||
                                tb[k].kind == Kind.HAN && tb[prev].kind == Kind.HAN) &&
                            cutOK(ta, tb, h.aLo, h.aHi, k, h.bHi, before)
                        ) h.bLo = k
                        break
                    }
                }
            }
            // Pure insertions or deletions have one empty side and are skipped, both here and
            // after trimming.
            if (h.aHi <= h.aLo || h.bHi <= h.bLo) continue
            // 两侧首尾的空白/标点不算词
            while (h.aLo < h.aHi && (ta[h.aLo].kind == Kind.SPACE || ta[h.aLo].kind == Kind.PUNCT)) h.aLo++
            while (h.aHi > h.aLo && (ta[h.aHi - 1].kind == Kind.SPACE || ta[h.aHi - 1].kind == Kind.PUNCT)) h.aHi--
            while (h.bLo < h.bHi && (tb[h.bLo].kind == Kind.SPACE || tb[h.bLo].kind == Kind.PUNCT)) h.bLo++
            while (h.bHi > h.bLo && (tb[h.bHi - 1].kind == Kind.SPACE || tb[h.bHi - 1].kind == Kind.PUNCT)) h.bHi--
            if (h.aHi <= h.aLo || h.bHi <= h.bLo) continue
            // 单个汉字换单个汉字时,带上一侧相同的相邻汉字,凑成两字
            if (tb.subList(h.bLo, h.bHi).all { it.kind == Kind.HAN } && h.bHi - h.bLo == 1 && h.aHi - h.aLo == 1) {
                if (h.aHi < ta.size && h.bHi < tb.size && ta[h.aHi].kind == Kind.HAN && ta[h.aHi] == tb[h.bHi]) {
                    h.aHi++; h.bHi++
                } else if (h.aLo > 0 && h.bLo > 0 && ta[h.aLo - 1].kind == Kind.HAN && ta[h.aLo - 1] == tb[h.bLo - 1]) {
                    h.aLo--; h.bLo--
                }
            }
            val wrong = join(ta.subList(h.aLo, h.aHi)); val right = join(tb.subList(h.bLo, h.bHi))
            if (acceptable(wrong, right)) out += CorrectionPair(wrong, right)
        }
        return out
    }

    /** 单块质量闸:右词长度/字数/词数上限、无其他类字符、非纯数字空白;仅大小写不同时须有大写信号。 */
    fun acceptable(wrong: String, right: String): Boolean {
        // Order of checks is equality, then size, then token counts, then character classes, then
        // the case-only rule.
        if (wrong == right) return false
        if (right.codePointCount(0, right.length) < 2 || right.length > MAX_CHARS ||
            wrong.length > 2 * MAX_CHARS) return false
        val t = tokenize(right)
        val han = t.count { it.kind == Kind.HAN }; val words = t.count { it.kind == Kind.LATIN }
        if (han + words == 0 || han > MAX_HAN || words > MAX_LATIN_WORDS)
            return false
        if (t.any { it.kind == Kind.OTHER }) return false
        // This rejects text that is only digits and spaces, such as "2024" or "1 2".
        if (right.all { it.isDigit() || it == ' ' }) return false
        // Any difference beyond letter case is enough to accept.
        if (wrong.lowercase(Locale.ROOT) != right.lowercase(Locale.ROOT)) return true
        // 只改了大小写:多词含大写,或首字之后有大写才收
        if (words >= 2 && right != right.lowercase(Locale.ROOT)) return true
        return right.drop(1).any { it.isUpperCase() }
    }

    /** 含 ASCII 字母且有大写或数字时,视为专名/术语形态。 */
    fun looksProper(s: String): Boolean {
        // Only ASCII letters are examined, so "苹果" returns false. "4s店" returns true because it
        // has a letter and a digit.
        val lat = s.filter { it.code < 128 && it.isLetter() }
        if (lat.isEmpty()) return false
        if (lat.any { it.isUpperCase() }) return true   // AI 专名、iOS 缩写:有大写 = 是正字形
        if (s.any { it.isDigit() }) return true          // 4S 店:数字 = 术语
        return false
    }
}
