/*
 * Checks importing a profile reply pasted from a chat assistant. ProfileParser extracts the fields
 * between the start and end markers. ProfileStore.apply saves notes into the profile and words and
 * names into the UserData library, tagged with their source, and undo removes everything from that
 * source. The saved identity note also feeds IdentityRepo, which turns on matching word packs.
 */
package com.ixdafen.kaikou.profile

import com.ixdafen.kaikou.UserData
import com.ixdafen.kaikou.identity.IdentityRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileImportTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    private val reply = """
        好的，下面是根据我们的对话整理的资料：
        【开口资料】
        **【称呼】** 小林
        【我是做什么的】我是一名医院的护士，在心内科上班。
        【常用专有词】
        1. 心电图、血常规
        2. PICC
        - 邮箱 lin@example.com
        【人名】王芳，李娜
        【说话习惯】说话简短，爱说“好嘞”。
        【翻译偏好】无
        【最近在忙】准备护师考试
        【结束】
        希望对你有帮助！
    """.trimIndent()

    /** 粘贴的回复解析出笔记和名字，保存进资料与词库，同时按身份笔记点亮词包；可整源撤销。 */
    @Test
    fun pastedReplyIsParsedSavedAndUndone() {
        // IdentityRepo is reset so the pack selection reflects only this import.
        IdentityRepo.reset(ctx)
        val p = ProfileParser.parse(reply)!!
        assertEquals("小林", p.name)
        assertEquals(listOf("心电图", "血常规", "PICC"), p.words)   // 含邮箱的条目丢弃
        assertEquals(listOf("王芳", "李娜"), p.names)
        // A field answered with 无 yields an empty list.
        assertEquals(emptyList<String>(), p.translation)

        val sum = ProfileStore.apply(ctx, ProfileSelection.all("ChatGPT", p)) { "py:$it" }
        // notes = 4 counts the name, identity, habit and busy notes; the empty translation field
        // adds none.
        assertEquals(ProfileImportSummary(newWords = 3, newNames = 2, notes = 4), sum)

        val data = ProfileStore.load(ctx)
        assertEquals(listOf(ProfileNote.NAME, ProfileNote.IDENTITY, ProfileNote.HABIT, ProfileNote.BUSY), data.notes.map { it.kind })
        assertEquals(listOf("ChatGPT"), data.importedSources)
        val names = UserData.names(ctx)
        assertEquals(listOf("心电图", "血常规", "PICC", "王芳", "李娜"), names.map { it.text })
        // PICC is stored with an empty pinyin, and the names are stored with kind person.
        assertEquals(listOf("py:心电图", "", "person"), listOf(names[0].pinyin, names[2].pinyin, names[3].kind))
        assertTrue(names.all { it.source == "import:ChatGPT" && it.added > 0 })
        // All five entries from the import count as imported.
        assertEquals(5, LibraryStats.of(names, data, 0, false).imported)
        // 身份笔记里的“医院”命中医护包的关键词（导入证据 6.0 ≥ 点亮线 4.0）。
        assertEquals(listOf("medical"), IdentityRepo.auto(ctx).selected)

        // Undo by source clears the library entries, the notes, the source list and the
        // auto-selected pack.
        ProfileStore.undo(ctx, "ChatGPT")
        assertEquals(emptyList<Any>(), UserData.names(ctx))
        assertEquals(ProfileData(emptyList(), emptyList()), ProfileStore.load(ctx))
        assertEquals(emptyList<String>(), IdentityRepo.auto(ctx).selected)
    }

    /** 一次导入的词和名字可超过 200 条：全部存下，与计数一致。 */
    @Test
    fun largeImportKeepsEveryName() {
        // 150 words plus 100 names make 250, well over 200, and every one must be stored.
        val sel = ProfileSelection("Claude", words = (1..150).map { "术语$it" }, names = (1..100).map { "Name$it" })
        val sum = ProfileStore.apply(ctx, sel) { "" }
        assertEquals(250, sum.newWords + sum.newNames)
        assertEquals(250, UserData.names(ctx).size)
        assertEquals(250, ProfileStore.load(ctx).liveImportedCount(UserData.names(ctx), "Claude"))
    }

    /** 标记：开始/结束界、别名与装饰、非字段标记关闭累积、回显提示词拒收；敏感条目丢弃。 */
    @Test
    fun parserMarkersAndSensitiveItems() {
        // Alias markers such as 职业 and 常提的名字 map to the identity and names fields, and leading
        // heading or quote marks are stripped. Lines before the start marker and after 【end】 are
        // ignored.
        val p = ProfileParser.parse("""
            【称呼】前面的不算
            [KAIKOU 资料]
            # 【职业】：律师
            【备注】这行和下一行都不属于任何字段
            随便说说
            > 【常提的名字】张三、13812345678、李四
            【常用词】合同法；sk-abcdefghijklmnopqrst；密码：hunter2；110101199003071234
            【避免】None.
            【不要这么说】亲、宝
            【end】
            【常用词】结束之后的不算
        """.trimIndent())!!
        assertEquals("", p.name)
        assertEquals("律师", p.identity)
        // The phone number is dropped from names, and the key-like string, the password item and
        // the ID number from words.
        assertEquals(listOf("张三", "李四"), p.names)
        assertEquals(listOf("合同法"), p.words)
        assertEquals(listOf("亲", "宝"), p.avoid)

        // A reply that echoes the prompt's instructions is rejected, as is text with no markers or
        // with only empty answers.
        assertNull(ProfileParser.parse("请严格按下面的格式回答：\n【称呼】小林"))
        assertNull(ProfileParser.parse("没有任何标记的一段话"))
        assertNull(ProfileParser.parse("【称呼】无\n【人名】没有"))
        // 称呼本身敏感时整项清空；长段落按句切分，只丢含敏感信息的那一句。
        val q = ProfileParser.parse("【称呼】lin@example.com\n【说话习惯】" + "我说话喜欢简短直接不绕弯子。".repeat(15) + "我的电话是13812345678。")!!
        assertEquals("", q.name)
        assertEquals(listOf(196), q.habits.map { it.length })
    }
}
