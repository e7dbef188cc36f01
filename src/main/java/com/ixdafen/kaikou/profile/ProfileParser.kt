/*
 * Turns raw model output into a ParsedProfile that can be stored locally. parse normalizes line
 * endings and keeps only the window between the first start marker and the following end marker.
 * It then uses mark and the alias map to route each line to a Field. The per-field shapers
 * firstText, list and paragraphs clean, split, dedupe and cap the collected lines, and isSensitive
 * drops entries that match the sensitive patterns. The object's state is read-only: limits,
 * aliases, marker sets and regexes.
 */
package com.ixdafen.kaikou.profile

/**
 * 解析模型生成的「开口资料」输出，产出可本地保存的 [ParsedProfile]。
 *
 * - 字段只累积位于字段 marker 之后的输出：任何非字段 marker（开始 marker 除外）都会关闭累积。
 * - 输出以「开始」marker 之后、「结束」marker 之前的内容为界。
 * - 疑似凭据 / 联系方式的条目丢弃，不参与保存。
 * - 逐字段硬上限 + 全局输入上限，防止异常/恶意输出放大存储。
 */
object ProfileParser {

    /**
     * Input is cut to this many chars before splitting, so any marker past this point is never
     * seen.
     */
    const val MAX_INPUT = 50000

    const val MAX_LIST = 200
    /**
     * Serves both as the paragraph count cap and as the maximum length of one paragraph in
     * splitLong.
     */
    const val MAX_PARA = 200
    /**
     * List items longer than this are skipped whole, not clipped.
     */
    const val MAX_ITEM = 40

    enum class Field(val title: String) {
        NAME("称呼"), IDENTITY("我是做什么的"), WORDS("常用专有词"),
        NAMES("常提到的名字"), HABITS("说话习惯"), TRANSLATION("翻译偏好"),
        AVOID("不要这样说"), BUSY("最近在忙")
    }

    /**
     * Keys are looked up with the label from mark, which strips whitespace and '*' and lowercases
     * it, so aliases must be stored in that form to match.
     */
    private val aliases: Map<String, Field> = buildMap {
        for (f in Field.values()) put(f.title, f)
        put("我的称呼", Field.NAME)
        put("身份", Field.IDENTITY)
        put("我做什么", Field.IDENTITY)
        put("职业", Field.IDENTITY)
        put("专有词", Field.WORDS)
        put("常用词", Field.WORDS)
        put("常提的名字", Field.NAMES)
        put("人名", Field.NAMES)
        put("人名和地名", Field.NAMES)
        put("说话风格", Field.HABITS)
        put("翻译风格", Field.TRANSLATION)
        put("不要这么说", Field.AVOID)
        put("避免", Field.AVOID)
        put("最近忙什么", Field.BUSY)
        put("近期在忙", Field.BUSY)
    }

    fun parse(raw: String): ParsedProfile? {
        // Text containing either phrase yields null even if it also carries valid markers.
        if (raw.contains("严格按下面的格式回答") || raw.contains("Reply in exactly this format")) return null
        var lines = raw.take(MAX_INPUT)
            .replace("\r\n", "\n").replace("\r", "\n").split("\n")
        // 「开始」marker 之前的内容丢弃，「结束」marker 之后的内容丢弃。
        val start = lines.indexOfFirst { mark(it)?.first in startMarks }
        if (start >= 0) lines = lines.drop(start + 1)
        val end = lines.indexOfFirst { mark(it)?.first in endMarks }
        if (end >= 0) lines = lines.take(end)
        val captured = LinkedHashMap<Field, MutableList<String>>()
        var current: Field? = null
        for (line in lines) {
            val m = mark(line)
            if (m != null) {
                val field = aliases[m.first]
                // 任何非字段 marker 都关闭当前字段，字段只累积其后的显式输出。
                if (field != null) {
                    // A repeated marker for the same field appends to the existing list, and text
                    // after the label becomes that field's first line; this local shadows the
                    // outer lines.
                    val lines = captured.getOrPut(field) { mutableListOf() }
                    if (m.second.isNotEmpty()) lines.add(m.second)
                    current = field
                } else if (m.first !in startMarks) {
                    current = null
                } // 重复输出的「开始」marker 不关闭正在累积的字段
                continue
            }
            // Lines before any field marker, or after a non-field marker, are dropped.
            val f = current ?: continue
            captured.getOrPut(f) { mutableListOf() }.add(line)
        }
        if (captured.isEmpty()) return null

        // The sensitivity check runs on the already clipped text, so a match that lies only past
        // the clip point is not seen.
        val name = clip(firstText(captured[Field.NAME]), 40)
        val identity = clip(paragraphs(captured[Field.IDENTITY]).joinToString(" "), 200)
        val profile = ParsedProfile(
            name = if (name.isNotEmpty() && isSensitive(name)) "" else name,
            identity = if (identity.isNotEmpty() && isSensitive(identity)) "" else identity,
            words = list(captured[Field.WORDS]),
            names = list(captured[Field.NAMES]),
            habits = paragraphs(captured[Field.HABITS]),
            translation = paragraphs(captured[Field.TRANSLATION]),
            avoid = list(captured[Field.AVOID]),
            busy = list(captured[Field.BUSY], 5)
        )
        return if (profile.isEmpty) null else profile
    }

    // 识别行首的【标签】marker：返回（去空白与 * 并转小写的标签, 标签后的内容），非 marker 返回 null。
    fun mark(line: String): Pair<String, String>? {
        // Example: "- **【称呼】：小王**" trims to "【称呼】：小王**", giving label "称呼" and content "小王".
        val t = line.trim().trimStart { it in "*#>-•· " }
        val first = t.firstOrNull() ?: return null
        if (first !in "【［[〖〔") return null
        // The first closer of any style is taken, so mismatched pairs such as "[称呼】" are accepted.
        val close = t.indexOfFirst { it in "】］]〗〕" }
        if (close < 0) return null
        val label = t.substring(1, close).filter { !it.isWhitespace() && it != '*' }.lowercase()
        // A bracketed run longer than 13 characters ("kaikouprofile") is treated as ordinary text.
        if (label.isEmpty() || label.length > 13) return null
        return label to t.substring(close + 1).trim { it in " *：:" || it.isWhitespace() }
    }

    private val startMarks = setOf("开口资料", "kaikou资料", "kaikouprofile")

    private val endMarks = setOf("结束", "end")

    fun isNone(s: String): Boolean {
        val k = s.trim(' ', '。', '.', '，', ',', '！', '!', '、', ';', '；', '\t').lowercase()
        return k in setOf(
            "无", "没有", "暂无", "无。", "none", "n/a", "na", "null", "-", "—",
            "无相关信息", "不确定"
        )
    }

    /**
     * Only one leading marker is removed; the (?!\d) lookahead keeps "3.5倍" intact while "1. 苹果"
     * becomes "苹果".
     */
    private val listMark = Regex("^(\\d{1,3}[.、)）](?!\\d)|[-•·*●▪]|[①-⑳])\\s*")
    /**
     * Only list splits on these; paragraphs keep commas and other separators.
     */
    private val seps = Regex("[、，,；;\\n／|]")

    // 去掉列表序号、两端引号/空白与句末标点。
    fun cleanItem(s: String): String = s.trim()
        .replace(listMark, "")
        .trim(' ', '\t', '"', '\'', '“', '”', '‘', '’', '「', '」', '『', '』', '《', '》', '`', '*')
        .trim('。', '.', '!', '！', '?', '？')
        .trim()

    /**
     * Only the first non-empty line counts: if it is a none-word, the result is "" and later lines
     * are not checked.
     */
    private fun firstText(lines: List<String>?): String {
        for (l in lines ?: emptyList()) {
            val c = cleanItem(l)
            if (c.isEmpty()) continue
            return if (isNone(c)) "" else c
        }
        return ""
    }

    /**
     * Length is counted in UTF-16 chars, so a clip can split a surrogate pair.
     */
    fun clip(s: String, n: Int): String = if (s.length > n) s.take(n) else s

    fun list(lines: List<String>?, maxCount: Int = MAX_LIST): List<String> {
        val out = ArrayList<String>()
        val seen = HashSet<String>()
        for (l in lines ?: emptyList()) {
            for (part in l.split(seps)) {
                val c = cleanItem(part)
                if (c.isEmpty() || isNone(c) || c.length > MAX_ITEM || isSensitive(c)) continue
                // Dedupe is case-insensitive and keeps the first spelling seen.
                if (seen.add(c.lowercase())) out.add(c)
                if (out.size >= maxCount) return out
            }
        }
        return out
    }

    fun paragraphs(lines: List<String>?): List<String> {
        val out = ArrayList<String>()
        for (line in lines ?: emptyList()) {
            val c = cleanItem(line)
            if (c.isEmpty() || isNone(c)) continue
            // 超长条目按句切分成不超过 MAX_PARA 的段落。
            for (piece in splitLong(c)) {
                if (isSensitive(piece)) continue
                out.add(piece)
                if (out.size >= MAX_PARA) return out
            }
        }
        return out
    }

    /**
     * A chunk closes at sentence punctuation only once it holds 20 or more chars, so short
     * sentences merge into the next one. Chunks are then packed greedily up to MAX_PARA.
     */
    private fun splitLong(s: String): List<String> {
        if (s.length <= MAX_PARA) return listOf(s)
        val chunks = ArrayList<String>()
        val buf = StringBuilder()
        for (ch in s) {
            buf.append(ch)
            if (ch in "。！？!?；;") {
                if (buf.length >= 20) {
                    chunks.add(buf.toString()); buf.setLength(0)
                }
            }
        }
        if (buf.isNotEmpty()) chunks.add(buf.toString())
        val out = ArrayList<String>()
        var cur = ""
        for (c in chunks) {
            if (cur.length + c.length <= MAX_PARA) cur += c
            else {
                // A single chunk longer than MAX_PARA is cut and its tail is lost; for example,
                // 250 chars with no punctuation keep only the first 200.
                if (cur.isNotEmpty()) out.add(cur); cur = clip(c, MAX_PARA)
            }
        }
        if (cur.isNotEmpty()) out.add(cur)
        return out.map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * In order: email, mainland mobile with optional +86, '+' numbers of at least nine digits,
     * 18-char ID numbers, runs of 13–19 digits with optional single separators, key prefixes,
     * secret keywords followed by ':' '=' '是' or '为', and mixed alphanumeric runs.
     */
    private val sensitive: List<Regex> = listOf(
        // 邮箱
        "[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}",
        "(?<!\\d)(\\+?86[\\s\\-]?)?1[3-9]\\d[\\s\\-]?\\d{4}[\\s\\-]?\\d{4}(?!\\d)",
        "(?<!\\d)\\+\\d[\\d\\s\\-]{7,}\\d",
        // 身份证：边界排除字母/数字，避免误丢长串英数的内容。
        "(?<![\\dA-Za-z])\\d{17}[\\dXx](?![\\dA-Za-z])",
        "(?<!\\d)\\d(?:[\\s\\-]?\\d){12,18}(?!\\d)",
        "(?i)\\b(sk|pk|rk|ghp|gho|xox[abp]|AKIA|AIza)[-_A-Za-z0-9]{10,}",
        "(?i)(password|passwd|pwd|密码|口令|密钥|token|api[\\s_-]?key|secret)\\s*[:：=是为]",
        // 整串疑似密钥/token：要求 ≥24 位 + 必有字母 + 必有数字，排除纯字母单词/纯数字标识符。
        "(?=[A-Za-z0-9_\\-]*\\d)(?=[A-Za-z0-9_\\-]*[A-Za-z])[A-Za-z0-9_\\-]{24,}"
    ).map { it.toRegex() }

    /**
     * A match anywhere in the string rejects it.
     */
    fun isSensitive(s: String): Boolean = sensitive.any { it.containsMatchIn(s) }
}
