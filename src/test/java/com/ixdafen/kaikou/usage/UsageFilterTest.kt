/*
 * Plain JUnit tests of UsageFilter's two decisions: whether a field is recorded at all, and under
 * which UsageField, given its input type and IME options; and which words from typed or spoken
 * text are kept. The word tests pass lambdas for the dictionary lookup (`known`), tokenising and
 * splitting, so the filter runs without a real lexicon.
 */
package com.ixdafen.kaikou.usage

import android.text.InputType
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class UsageFilterTest {
    /**
     * Every text case below combines this class with a variation or flag.
     */
    private val text = InputType.TYPE_CLASS_TEXT

    /** 字段类别：非文本、密码/邮箱/姓名/地址类字段与禁止个性化学习的字段不记录；按回车动作分类。 */
    @Test
    fun fieldClasses() {
        assertEquals(null, UsageFilter.field(InputType.TYPE_CLASS_NUMBER, 0))
        assertEquals(null, UsageFilter.field(text or InputType.TYPE_TEXT_VARIATION_PASSWORD, 0))
        assertEquals(null, UsageFilter.field(text or InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 0))
        assertEquals(null, UsageFilter.field(text or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, 0))
        // NO_PERSONALIZED_LEARNING drops the field even when it is combined with SEND.
        assertEquals(null, UsageFilter.field(text, EditorInfo.IME_ACTION_SEND or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING))
        assertEquals(UsageField.CHAT, UsageFilter.field(text or InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_SEND))
        assertEquals(UsageField.SEARCH, UsageFilter.field(text, EditorInfo.IME_ACTION_SEARCH))
        // A URI variation is dropped even with GO, while plain text with GO counts as WEB.
        assertEquals(null, UsageFilter.field(text or InputType.TYPE_TEXT_VARIATION_URI, EditorInfo.IME_ACTION_GO))
        assertEquals(UsageField.WEB, UsageFilter.field(text, EditorInfo.IME_ACTION_GO))
        assertEquals(UsageField.OTHER, UsageFilter.field(text, EditorInfo.IME_ACTION_DONE))
    }

    /** 词的取舍：数字符号、地址、称呼、姓名样的词与已知名字排除；语音里的拉丁词只收缩写。 */
    @Test
    fun wordRules() {
        // `known` answers true only for 张家界 and 马路, so these two pass while similar-looking words
        // such as 人民路 and 李明 are dropped.
        val known = setOf("张家界", "马路")::contains
        val keep = listOf("会议纪要", "马路", "张家界", "kubernetes", "API")
        val drop = listOf("第3季度", "a.b", "人民路", "阳光小区", "张先生", "王总", "老李", "小张", "李明", "我", "一二三四五六七八九", "Hello", "x")
        // filter keeps the input order, so the keep list must come out unchanged and in order,
        // with every word from the drop list removed.
        assertEquals(keep, (keep + drop).filter { UsageFilter.accept(it, emptySet(), false, known) })
        // With the voice flag set to true, only the abbreviation API survives among the Latin
        // words.
        assertEquals(listOf("API"), listOf("kubernetes", "API").filter { UsageFilter.accept(it, emptySet(), true, known) })
        // 与已知名字相同、包含或被包含（名字至少两字）都排除。
        assertEquals(listOf("开会"), listOf("林小雨", "小雨", "林小雨们", "开会").filter { UsageFilter.accept(it, setOf("林小雨"), false, known) })

        // Splits on runs of whitespace, ， and 。, and discards empty pieces.
        val tokens = { s: String -> s.split(Regex("[\\s，。]+")).filter { it.isNotEmpty() } }
        // The email, the URL and the phone number each drop out whole, leaving only the Chinese
        // words between them.
        assertEquals(listOf("邮件发到", "官网是", "电话"), UsageFilter.words(
            "邮件发到 a.b@example.com 官网是 www.example.com 电话 +86 138-1234-5678", emptySet(), true, tokens, known))
        // 词典未收录的长汉字串先分词，整串本身不上报。
        val split = { s: String -> if (s == "项目例会纪要") listOf("项目例会纪要", "项目", "例会", "纪要") else listOf(s) }
        // Only the parts are reported; the whole string from the split is left out.
        assertEquals(listOf("项目", "例会", "纪要"), UsageFilter.typedWords("项目例会纪要", emptySet(), split, known))
        // Surrounding spaces are trimmed before 马路 is checked.
        assertEquals(listOf("马路"), UsageFilter.typedWords(" 马路 ", emptySet(), split, known))
    }
}
