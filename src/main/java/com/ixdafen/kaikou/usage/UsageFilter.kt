/*
 * Screens text and words before they are reported for usage. `field` decides from the editor's
 * input type and IME options whether a field may be recorded, and which kind it is. `scrub`
 * removes emails, URLs and phone numbers from text. `words` and `typedWords` tokenize what is left
 * and keep only tokens that pass `accept`. `accept` chains `wordOK`, an uppercase rule for voice
 * input, `touchesName` and `looksLikeName`. The object holds no mutable state; the caller supplies
 * the tokenizer and the dictionary lookup `known`.
 */
package com.ixdafen.kaikou.usage

import android.text.InputType
import android.view.inputmethod.EditorInfo

/** 输入词上报前的过滤：排除地址、姓名、称谓及邮箱、网址、电话等信息。 */
object UsageFilter {

    /** 地址结尾字。 */
    private const val ADDRESS_END_CHARS = "路街巷弄号室栋幢村镇乡"

    /** 常见中文姓。 */
    const val SURNAMES =
        "王李张刘陈杨黄赵吴周徐孙马朱胡郭何高林罗郑梁谢宋唐许韩冯邓曹彭曾肖田董袁潘于蒋蔡余杜叶程苏魏吕丁任沈" +
            "姚卢姜崔钟谭陆汪范金石廖贾夏韦付方白邹孟熊秦邱江尹薛闫段雷侯龙史陶黎贺顾毛郝龚邵万钱严覃武戴莫孔向汤"

    /** 常见地址后缀。 */
    private val ADDRESS_SUFFIXES = listOf("单元", "小区", "花园", "公寓", "大厦")

    /** 接在姓之后的称谓，如“张+先生”。 */
    private val TITLES = setOf("先生", "女士", "小姐", "老板", "老师", "医生", "律师", "经理", "主任", "总监", "同学", "阿姨", "师傅", "老总")

    /** 含数字、符号或网址特征的词一律排除。 */
    private val BAD = Regex("[0-9０-９@#/\\\\:：.。_＠]|https?|www", RegexOption.IGNORE_CASE)

    /** 可接受的拉丁词：小写单词或全大写缩写。 */
    private val LATIN = Regex("^(?:[a-z][a-z'\\-]{1,23}|[A-Z]{2,6})$")

    private val EMAIL = Regex("\\S*[@＠]\\S*")
    /**
     * Case-insensitive; matches either an http/https or www prefix followed by non-space, or a
     * bare domain ending in one of the listed top-level domains, with an optional path.
     */
    private val URL = Regex("(?i)\\b(?:https?://|www\\.)\\S+|\\b[a-z0-9.\\-]+\\.(?:com|cn|net|org|io|ai|app|me|co)(?:/\\S*)?\\b")
    /**
     * Needs at least seven characters: a digit, five or more digits, spaces, dashes or
     * parentheses, then a digit. "138 0013 8000" matches; "12-34" does not.
     */
    private val PHONE = Regex("\\+?\\d[\\d\\s\\-()]{5,}\\d")

    /**
     * 按输入类型与 IME 选项判断字段类别；非文本、密码、邮箱、网址、姓名、地址等字段返回 null。
     */
    fun field(inputType: Int, imeOptions: Int): UsageField? {
        val c = inputType and InputType.TYPE_MASK_CLASS
        // Only the text class is recorded; number, phone and date/time fields return null.
        if (c != InputType.TYPE_CLASS_TEXT) return null
        val v = inputType and InputType.TYPE_MASK_VARIATION
        val excludedVariations = setOf(
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
            InputType.TYPE_TEXT_VARIATION_URI,
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
            InputType.TYPE_TEXT_VARIATION_PHONETIC,
            InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
        )
        if (v in excludedVariations) return null
        // An editor that asks for no personalized learning is never recorded, whatever its action.
        if (imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0) return null
        // The action bits alone choose the category; for example, an editor with a Send action
        // becomes CHAT.
        return when (imeOptions and EditorInfo.IME_MASK_ACTION) {
            EditorInfo.IME_ACTION_SEARCH -> UsageField.SEARCH
            EditorInfo.IME_ACTION_SEND -> UsageField.CHAT
            EditorInfo.IME_ACTION_GO -> if (v == InputType.TYPE_TEXT_VARIATION_URI) UsageField.SEARCH else UsageField.WEB
            else -> UsageField.OTHER
        }
    }

    /**
     * Han here means the CJK Unified Ideographs block U+4E00..U+9FFF, so punctuation, letters and
     * extension ideographs make this false.
     */
    private fun allHan(w: String) = w.isNotEmpty() && w.all { it.code in 0x4E00..0x9FFF }

    fun isHan(c: Char) = c.code in 0x4E00..0x9FFF

    /** “姓+称谓”、“姓+总”或“小/老+姓”形式的称呼。 */
    fun isHonorific(w: String): Boolean {
        val f = w.firstOrNull() ?: return false
        // A word can only be an honorific if it starts with a surname, or if it is two characters
        // long and starts with 小 or 老.
        if (f !in SURNAMES && !(w.length == 2 && (f == '小' || f == '老'))) return false
        return when (w.length) {
            // "王总" and "老王" are honorifics; "老师" is not, because 师 is neither 总 nor a surname.
            2 -> w[1] == '总' || (f == '小' || f == '老') && w[1] in SURNAMES
            // "张先生" matches because "先生" is a title; words of four or more characters are never
            // honorifics.
            3 -> w.substring(1) in TITLES
            else -> false
        }
    }

    /**
     * 词本身是否可上报：排除数字、符号、地址词与称呼；汉字词限二至八字，其余须为 [LATIN] 词。
     */
    fun wordOK(raw: String): Boolean {
        val w = raw.trim()
        // Trimming first makes the 24-character limit count only the visible word.
        if (w.isEmpty() || w.length > 24) return false
        if (BAD.containsMatchIn(w)) return false
        // Also rejects decimal digits from other scripts, which the ASCII and full-width ranges in
        // BAD miss.
        if (w.any { Character.getType(it) == Character.DECIMAL_DIGIT_NUMBER.toInt() }) return false
        if (allHan(w)) {
            if (w.length !in 2..8) return false
            // Address endings are checked only from three characters on, so "马路" still passes
            // here, and it is not an honorific either.
            if (w.length >= 3) {
                if (w.last() in ADDRESS_END_CHARS) return false
                if (ADDRESS_SUFFIXES.any { w.endsWith(it) }) return false
            }
            return !isHonorific(w)
        }
        // Non-Han and mixed words must match LATIN: "hello" and "NASA" pass, "Hello" fails.
        return w.matches(LATIN)
    }

    /** 是否与已知姓名相同，或包含、被包含于某个至少两字的姓名。 */
    fun touchesName(w: String, names: Set<String>): Boolean = w in names || names.any { f ->
        f.length >= 2 && ((w.length >= 2 && f.contains(w)) || w.contains(f))
    }

    /** 以常见姓开头、二至三字且词典未收录的汉字词视为姓名。 */
    fun looksLikeName(w: String, known: (String) -> Boolean): Boolean {
        // For example, "张伟" counts as a name only if `known` rejects it; a dictionary word such as
        // "王国" is kept.
        if (!allHan(w)) return false
        if (w.length !in 2..3) return false
        if (w[0] !in SURNAMES) return false
        if (known(w)) return false
        return true
    }

    /** 单词上报的总判断；语音输入的非汉字词只接受全大写。 */
    fun accept(w: String, names: Set<String>, voice: Boolean, known: (String) -> Boolean): Boolean =
        wordOK(w) && !(voice && !allHan(w) && w != w.uppercase()) &&
            !touchesName(w, names) && !looksLikeName(w, known)

    /** 去除邮箱、网址与电话号码。 */
    fun scrub(text: String): String =
        URL.replace(EMAIL.replace(text, " "), " ").replace(PHONE, " ")

    /**
     * Scrubbing happens before tokenizing, so tokens never come from emails, URLs or phone
     * numbers. Text that is blank after scrubbing returns an empty list without calling tokenize.
     */
    fun words(text: String, names: Set<String>, voice: Boolean, tokenize: (String) -> List<String>, known: (String) -> Boolean): List<String> {
        val c = scrub(text)
        if (c.isBlank()) return emptyList()
        return tokenize(c).map { it.trim() }.filter { it.isNotEmpty() && accept(it, names, voice, known) }
    }

    /**
     * Typed input uses voice = false, so non-Han words do not need to be uppercase.
     */
    fun typedWord(w: String, names: Set<String>, known: (String) -> Boolean): String? =
        w.trim().let { if (accept(it, names, false, known)) it else null }

    /** 词典未收录的长汉字串先分词，并丢弃与原串相同的片段。 */
    fun typedWords(w: String, names: Set<String>, tokenize: (String) -> List<String>, known: (String) -> Boolean): List<String> {
        val t = w.trim()
        if (t.isEmpty()) return emptyList()
        // Since t is already unknown here, any token equal to the whole string is dropped, and
        // only its accepted pieces are reported.
        if (allHan(t) && t.length > 2 && !known(t))
            return words(t, names, false, tokenize, known)
                .filterNot { it == t && !known(it) }
        // Everything else is judged as one word, giving zero or one item.
        return listOfNotNull(typedWord(t, names, known))
    }
}
