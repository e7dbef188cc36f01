/*
 * Checks automatic learning of corrections made after a voice insertion. CorrectionWatch notices
 * what the user changed around the inserted text, and CorrectionDiff reduces an edit to word
 * pairs. AutoLearnPrefs admits a pair through its policy, writes it into the UserData name library
 * and can undo it. The lambda given to AutoLearnPrefs supplies the pinyin stored for new entries,
 * as the saved entry's pinyin shows.
 */
package com.ixdafen.kaikou.learn

import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.UserData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AutoLearnTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** 语音插入后用户把听错的名字改掉：学进词库（自动、记下听成什么），撤销后还原并拉黑。 */
    @Test
    fun correctionAfterVoiceIsLearnedAndUndone() {
        val store = AutoLearnPrefs(ctx) { "wang wei" }
        assertTrue(store.enabled())
        val inserted = "明天下午和王伟开会"
        // start is given the inserted text and the text on either side of the cursor, as
        // newCorrections is. Here the before-text ends with the insertion and nothing follows, so
        // the watch runs in suffix mode.
        val watch = CorrectionWatch.start(inserted, "好的。$inserted", "", now = 1_000L)!!
        assertEquals("suffix", watch.mode)
        // 用户把“王伟”改成“汪薇”，光标停在句中。
        val pairs = watch.newCorrections("好的。明天下午和汪薇", "开会")
        assertEquals(listOf(CorrectionPair("王伟", "汪薇")), pairs)
        // Feeding the same text again yields nothing, so one edit is reported only once.
        assertEquals(emptyList<CorrectionPair>(), watch.newCorrections("好的。明天下午和汪薇", "开会"))
        // The watch expires once more than WINDOW_MS has passed since the start time of 1000.
        assertTrue(watch.expired(1_000L + CorrectionWatch.WINDOW_MS + 1))

        val pair = pairs.single()
        assertTrue(store.policy.observe(pair))
        val r = store.learn(pair)
        assertEquals(AutoResult.Added, r)
        val e = UserData.names(ctx).single()
        assertEquals(listOf("汪薇", "wang wei", "person", "王伟", "auto"), listOf(e.text, e.pinyin, e.kind, e.heardAs, e.source))
        assertTrue(e.auto)
        // Learning the same pair a second time leaves the library untouched.
        assertEquals(AutoResult.Unchanged, store.learn(pair))

        // 撤销（先拉黑，再还原词库），之后同一对不再准入。
        store.policy.block(pair)
        store.undo(pair, r)
        assertEquals(emptyList<Any>(), UserData.names(ctx))
        assertTrue(store.policy.blocked(pair))
        assertFalse(store.policy.observe(pair))

        // enabled reads the autolearn_enabled preference, so writing false turns learning off.
        Prefs.get(ctx).edit().putBoolean("autolearn_enabled", false).commit()
        assertFalse(store.enabled())
    }

    /** 已有的手动词被标记为自动学得，撤销还原原值；用户删过的词不再自动加入。 */
    @Test
    fun markedEntryRestoresAndDeletedIsSkipped() {
        val store = AutoLearnPrefs(ctx) { "" }
        UserData.saveNames(ctx, listOf(com.ixdafen.kaikou.NameEntry("Kubernetes", kind = "term")))
        val pair = CorrectionPair("酷伯内提斯", "Kubernetes")
        val r = store.learn(pair)
        // The word already existed, so learn marks it instead of adding it. Undo then puts back
        // the original entry exactly.
        assertEquals(AutoResult.Marked(false, ""), r)
        assertEquals("酷伯内提斯", UserData.names(ctx).single().heardAs)
        store.undo(pair, r)
        assertEquals(com.ixdafen.kaikou.NameEntry("Kubernetes", kind = "term"), UserData.names(ctx).single())

        // Once the user has deleted the word, learning the same pair again is refused and the
        // library stays empty.
        UserData.deleteName(ctx, UserData.names(ctx), "Kubernetes")
        assertEquals(AutoResult.Unchanged, store.learn(pair))
        assertEquals(emptyList<Any>(), UserData.names(ctx))
    }

    /** 差异提取的闸：改动过大、仅改首字母大小写不学；内部大写、单字带邻字成词。 */
    @Test
    fun diffGates() {
        // Rewriting the whole sentence is too large a change to learn from.
        assertEquals(emptyList<CorrectionPair>(), CorrectionDiff.extract("今天天气很好我们出去玩", "明日下雨大家都在家里"))
        assertEquals(emptyList<CorrectionPair>(), CorrectionDiff.extract("hello there", "Hello there"))
        assertEquals(listOf(CorrectionPair("iphone", "iPhone")), CorrectionDiff.extract("买了 iphone 手机", "买了 iPhone 手机"))
        // A one-character change is widened with its neighbour into a two-character word.
        assertEquals(listOf(CorrectionPair("在见", "再见")), CorrectionDiff.extract("好的在见", "好的再见"))
        // A change of digits only yields no pair.
        assertEquals(emptyList<CorrectionPair>(), CorrectionDiff.extract("号码是123", "号码是456"))
        // start returns null here, so callers must handle having no watch.
        assertNull(CorrectionWatch.start("好", "好", ""))
    }
}
