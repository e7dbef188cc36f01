/*
 * Drives the input method end to end through KeyboardHost. Each test opens a host input field
 * bound to the keyboard service and types a key script. It then checks both the service state `s`
 * (candidates, composing text, shift, page, English suggestions) and the text committed into the
 * host field. freshFrames runs before every test and KeyboardHost.closeAll after it. In scripts,
 * braces name special keys such as {del}, {shift}, {123}, {sym}, {lang} and {c1}, and ␣ is the
 * space key.
 */
package com.ixdafen.kaikou.ime

import androidx.compose.runtime.mutableStateOf
import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.UserData
import com.ixdafen.kaikou.freshFrames
import com.ixdafen.kaikou.start.KeyboardHost
import com.ixdafen.kaikou.ui.saveNameEntry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** 键盘打字：服务绑在宿主输入框上，按键都在键的位置上点按。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyboardTest {
    @Before fun start() = freshFrames()

    @After fun close() = KeyboardHost.closeAll()

    @Test
    fun pinyinThenSpaceTypesChineseAndDeleteRemoves() {
        val h = KeyboardHost.open()
        h.type("nihao")
        assertEquals("你好", h.s.cands.first().text)
        h.type("␣")
        assertEquals("你好", h.field.text.toString())
        // With nothing composing, delete removes the last committed character from the host field,
        // so 你好 becomes 你.
        h.type("{del}")
        assertEquals("你", h.field.text.toString())
        // 组字中删除只删拼音，宿主里的字不动。
        h.type("ni{del}")
        assertEquals("n", h.s.composing)
        assertEquals("你n", h.field.text.toString())
    }

    @Test
    fun candidateTapCommitsIt() {
        val h = KeyboardHost.open()
        h.type("nihao")
        // The index is looked up by text rather than assumed, because candidate order comes from
        // the lexicon.
        val i = h.s.cands.indexOfFirst { it.text == "你" }
        h.tapCandidate(i)
        // 只上屏了「你」，余下的 hao 接着组字。
        assertEquals("你hao", h.field.text.toString())
        assertEquals("hao", h.s.composing)
        val next = h.s.cands.first().text
        // {c1} commits the first candidate for the remaining hao, which empties the composition.
        h.type("{c1}")
        assertEquals("你$next", h.field.text.toString())
        assertEquals("", h.s.composing)
    }

    @Test
    fun shiftAndSymbolPagesTypeTheirCharacters() {
        val h = KeyboardHost.open()
        // Shift applies to one letter only: after typing a, the state is back to ShiftState.Off.
        h.type("{shift}a")
        assertEquals("A", h.field.text.toString())
        assertEquals(ShiftState.Off, h.s.shift)
        // {123} opens the number page and {sym} the symbol page; pressing {123} again returns to
        // Letters.
        h.type("{123}1（{sym}【")
        assertEquals("A1（【", h.field.text.toString())
        h.type("{123}")
        assertEquals(Page.Letters, h.s.page)
    }

    @Test
    fun englishModeSuggestsAndCompletesAWord() {
        val h = KeyboardHost.open()
        // In English mode, letters go straight into the field while suggestions are offered.
        // Picking one replaces the partial word, appends a space and clears the suggestions.
        h.type("{lang}tomor")
        assertEquals("tomor", h.field.text.toString())
        assertTrue(h.s.enSuggestions.toString(), "tomorrow" in h.s.enSuggestions)
        h.tapText("tomorrow")
        assertEquals("tomorrow ", h.field.text.toString())
        assertTrue(h.s.enSuggestions.isEmpty())
    }

    @Test
    fun aPickIsLearnedAndRanksFirstNextTime() {
        val h = KeyboardHost.open()
        h.type("shi")
        // Chooses a single-character, non-emoji candidate at position 3 or later, so learning
        // visibly moves it to the top. first throws if no such candidate exists.
        val i = h.s.cands.indices.first { it >= 3 && h.s.cands[it].text.length == 1 && !h.s.cands[it].isEmoji }
        val picked = h.s.cands[i].text
        h.tapCandidate(i)
        assertEquals(picked, h.field.text.toString())
        // 学到的词存进 prefs，下次同样的拼音排第一。
        assertTrue(Prefs.get(h.service).getString(Prefs.KEY_LEARN, "")!!.contains(picked))
        h.type("shi")
        assertEquals(picked, h.s.cands.first().text)
    }

    @Test
    fun libraryNamesAndWordsComeFirstPinnedAboveOthersAndEnglishNamesComplete() {
        val ctx = RuntimeEnvironment.getApplication()
        // 像词库页的表单那样保存：拼音留空由词库查出。
        fun save(text: String, english: String, pinned: Boolean, kind: String) = runBlocking {
            saveNameEntry(text, ctx, null, mutableStateOf(""), mutableStateOf(english), mutableStateOf(pinned),
                mutableStateOf(kind), mutableStateOf(UserData.names(ctx)), mutableStateOf(null), kind,
                mutableStateOf(null), mutableStateOf(text))
        }
        save("林晓雯", "Xiaowen", false, "person")
        // Both terms share the pinyin chafang and only the first is pinned, so it must rank ahead
        // of the other.
        save("查房", "", true, "term")
        save("茶房", "", false, "term")
        val h = KeyboardHost.open()
        h.type("linxiaowen")
        assertEquals("林晓雯", h.s.cands.first().text)
        h.type("␣chafang")
        // Emoji candidates are filtered out before comparing, since they can sit among the word
        // candidates.
        assertEquals(listOf("查房", "茶房"), h.s.cands.filter { !it.isEmoji }.take(2).map { it.text })
        h.type("␣")
        assertEquals("林晓雯查房", h.field.text.toString())
        // After switching to English, the saved English name is offered as a completion for the
        // prefix xiao.
        h.type("{lang} xiao")
        assertTrue(h.s.enSuggestions.toString(), "Xiaowen" in h.s.enSuggestions)
    }
}
