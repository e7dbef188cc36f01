/*
 * Tests the pinyin engine over the same lexicon stack the keyboard uses. SqliteLexicon is opened
 * from assets and wrapped in AdaptiveLexicon for personal learning, with fuzzy rules and an
 * identity layer adjustable on top. Each candidate pairs a text with how many input letters it
 * consumes, so a partial commit leaves the rest composing. After changing learned words or fuzzy
 * rules, the tests call trim on the engine before querying again. Syllable splitting and the
 * bigram PMI parsers are checked on their own.
 */
package com.ixdafen.kaikou.pinyin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PinyinEngineTest {

    /** 与键盘相同的拼法：个人学习层叠在 assets/pinyin.db 打开的内置词库上。 */
    private fun lexicon(): AdaptiveLexicon {
        val app = RuntimeEnvironment.getApplication()
        val db = SqliteLexicon.open(app)
        // A second open returns the same instance, so every lexicon in a run shares one database.
        assertSame(db, SqliteLexicon.open(app))
        return AdaptiveLexicon(db)
    }

    private fun texts(e: PinyinEngine, py: String) = e.candidates(py).map { it.text }

    @Test
    fun typesWordsInitialsCompletionsAndSentences() {
        val e = PinyinEngine(lexicon())
        // The 5 is the number of letters consumed, all of nihao.
        assertEquals(PinyinCandidate("你好", 5), e.candidates("nihao").first())
        assertEquals("中国", texts(e, "zhongguo").first())
        assertTrue(texts(e, "zg").take(5).contains("中国"))
        assertTrue(e.candidates("zhongg").take(5).contains(PinyinCandidate("中国", 6)))
        // 整串没有整词：先给拼成的一句，再给较短前缀的词（部分上屏）。
        val c = e.candidates("nihaozhongguo")
        // The sentence consumes all 13 letters, while 你好 consumes 5 and 你 only 2, leaving the rest
        // to compose.
        assertEquals(PinyinCandidate("你好中国", 13), c.first())
        assertTrue(c.contains(PinyinCandidate("你好", 5)))
        assertTrue(c.any { it.text == "你" && it.consumed == 2 })
        // 读不成也查不到的字母原样作唯一候选。
        assertEquals(listOf(PinyinCandidate("vvv", 3)), e.candidates("vvv"))
    }

    @Test
    fun learnedPickRanksFirstAndForgottenWordDisappears() {
        val a = lexicon()
        val e = PinyinEngine(a)
        assertEquals("是", texts(e, "shi").first())
        a.learn("shi", "事"); e.trim()
        assertEquals("事", texts(e, "shi").first())
        // learnNext records 情况 as following 事, which predict then returns first.
        a.learnNext("事", "情况")
        assertEquals("情况", e.predict("事", a, "事").first())
        // forget blocks the word, drops its next-word links and removes it from the candidates for
        // shi.
        a.forget("事"); e.trim()
        assertEquals("事", a.dumpBlocked())
        assertFalse(a.dumpNext().contains("情况"))
        assertFalse(texts(e, "shi").contains("事"))
        // 词库联想：上屏“中国”后给出词表中紧跟它的词。
        assertTrue(e.predict("中国", a, "").contains("人"))
    }

    @Test
    fun fuzzyRulesChangeWhatAKeyMatches() {
        val a = lexicon()
        val e = PinyinEngine(a)
        assertFalse(texts(e, "zongguo").contains("中国"))
        // With the z-zh rule, z also matches zh.
        a.fuzzy = setOf("z-zh"); e.trim()
        assertTrue(texts(e, "zongguo").contains("中国"))
        // 本音在前，模糊音只作补充。
        assertEquals("总", texts(e, "zong").first())

        // variants returns the other spellings a syllable gets under the given rules, here only
        // zong for zhong.
        assertEquals(listOf("zong"), Fuzzy.variants("zhong", setOf("z-zh")).toList())
        assertEquals(setOf("nan", "ran"), Fuzzy.variants("lan", setOf("n-l", "r-l")).toSet())
        // ian 归 ian↔iang 管，不受 an↔ang 影响；替换后不是音节的写法丢弃。
        assertTrue(Fuzzy.variants("xian", setOf("an-ang")).none())
        assertEquals(listOf("xiang"), Fuzzy.variants("xian", setOf("ian-iang")).toList())
        // f-h turns hua into fua, which is not a syllable, so no variant survives.
        assertTrue(Fuzzy.variants("hua", setOf("f-h")).none())
    }

    @Test
    fun identityLayerAddsAndRanksPackWords() {
        val e = PinyinEngine(lexicon())
        assertFalse(texts(e, "yisidafen").contains("伊思达芬"))
        // Each triple holds a word, its spaced pinyin and a number. The pack words then outrank
        // the base lexicon, even its usual first pick for shi.
        e.identity = IdentityLayer(listOf(Triple("伊思达芬", "yi si da fen", 80), Triple("时", "shi", 100)), listOf("p"))
        assertEquals("伊思达芬", texts(e, "yisidafen").first())
        assertEquals("伊思达芬", texts(e, "ysdf").first())
        assertEquals("时", texts(e, "shi").first())
    }

    @Test
    fun syllableAndBigramRules() {
        assertEquals(listOf("xian"), PinyinSyllables.split("xian"))
        // split gives null when the input ends in an incomplete syllable, but parses still accepts
        // it as a prefix. A trailing x that cannot continue fails.
        assertNull(PinyinSyllables.split("zhongg"))
        assertTrue(PinyinSyllables.parses("zhongg"))
        assertFalse(PinyinSyllables.parses("zhonggx"))
        // display spaces the syllables and keeps a trailing initial, but leaves mixed-case input
        // as typed.
        assertEquals("ni hao zh", PinyinSyllables.display("nihaozh"))
        assertEquals("NiHao", PinyinSyllables.display("NiHao"))

        // Of the three word-table lines, the malformed one is dropped, leaving words = 2, and the
        // character table adds one pair.
        val p = BigramPmi.parse("中国\t人民\t2.5\n\t我\t1.0\nbad line\n".toByteArray(), "国\t人\t0.5".toByteArray())
        assertEquals(2.5, p.pmi("中国", "人民"), 0.0)
        assertEquals(0.5, p.pmi("美国", "人们"), 0.0) // 词级没有，取前词末字与后词首字
        // A pair found in neither table scores 0.0.
        assertEquals(0.0, p.pmi("你", "好"), 0.0)
        assertTrue(p.boundary)
        assertEquals(2 to 1, p.words to p.chars)
        // Lines tagged w go to words and c to characters, and the x line adds nothing.
        val ios = BigramPmi.parseIos("w\t你\t好\t3\nc\t好\t吗\t1\nx\t1\t2\t3".toByteArray())
        assertEquals(3.0, ios.pmi("你", "好"), 0.0)
        // 很好 followed by 吗 falls back to the c entry for 好 and 吗, giving 1.0.
        assertEquals(1.0, ios.pmi("很好", "吗"), 0.0)
        assertFalse(ios.boundary)
        assertFalse(BigramPmi.EMPTY.boundary)
    }
}
