/*
 * Robolectric tests that render the library pages (names, library tab, AI profile import, habits,
 * sources, history) inside a bare ComponentActivity and drive them through the Compose semantics
 * tree. Each `show` builds a new activity, keeps its controller in `started` so `close` can tear
 * it down, and idles the main looper. Interactions find a node by its exact text, tap it and idle
 * again. Assertions then read the stored results back through UserData, ProfileStore and History
 * rather than trusting the screen alone, and each scenario saves PNG snapshots under target/.
 */
package com.ixdafen.kaikou.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsNode
import com.ixdafen.kaikou.HistRec
import com.ixdafen.kaikou.History
import com.ixdafen.kaikou.NameEntry
import com.ixdafen.kaikou.UserData
import com.ixdafen.kaikou.clickTarget
import com.ixdafen.kaikou.freshFrames
import com.ixdafen.kaikou.profile.ProfileStore
import com.ixdafen.kaikou.savePng
import com.ixdafen.kaikou.semanticsNodes
import com.ixdafen.kaikou.settleBackground
import com.ixdafen.kaikou.tap
import com.ixdafen.kaikou.text
import com.ixdafen.kaikou.typeInto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class LibraryScreensTest {
    /**
     * Points at the most recently shown activity; `nodes`, `png` and the clipboard lookup all read
     * from it, so a second `show` in one test redirects every later lookup to the new page.
     */
    private lateinit var act: ComponentActivity

    /** Shows [content] the way MainActivity does: theme plus the cream page background. */
    private val started = mutableListOf<ActivityController<ComponentActivity>>()

    /** Compose's main dispatcher outlives a test: leave nothing of this one queued on it. */
    @Before fun start() = freshFrames()

    /**
     * Every activity created by `show` during the test is paused, stopped and destroyed in
     * creation order before `settleBackground` runs, so a test that calls `show` several times
     * leaves none of them alive.
     */
    @After fun close() { started.forEach { it.pause().stop().destroy() }; settleBackground() }

    /**
     * Builds and sets up a new activity on each call instead of reusing `act`, so nodes from an
     * earlier page never mix into later lookups.
     */
    private fun show(content: @Composable () -> Unit) {
        act = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { started += it }.get()
        act.setContent { KaikouTheme { Box(Modifier.fillMaxSize().background(KColors.cream)) { content() } } }
        idle()
    }

    /**
     * Advances Robolectric's paused main looper by 50 ms of virtual time, running the frames and
     * posted work that fall due in that window; it does not wait for work on other threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Polls for results produced off the main thread: up to 200 rounds of one looper idle plus a
     * 20 ms real sleep, so about 4 s of wall time and 10 s of virtual time, then fails with every
     * visible text so the message shows what the screen held instead.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(200) { idle(); if (cond()) return; Thread.sleep(20) }
        throw AssertionError("timed out: $what; texts=${texts()}")
    }

    /**
     * Defaults to the activity window; passing a dialog's decor view searches that separate
     * window, which the undo confirmation below needs.
     */
    private fun nodes(view: View = act.window.decorView) = semanticsNodes(view)

    private fun texts() = nodes().mapNotNull { it.text() }

    /**
     * Takes the first exact match that `semanticsNodes` returns, so where a label repeats on
     * several rows (such as 删除) the first row in that order is the one used.
     */
    private fun node(text: String, view: View = act.window.decorView) =
        nodes(view).firstOrNull { it.text() == text } ?: throw AssertionError("no \"$text\" in ${texts()}")

    /** The nearest node from [n] upwards that takes a click. */
    private fun click(n: SemanticsNode) {
        tap(n)
        idle()
    }

    private fun click(text: String) = click(node(text))

    /** Clicks [label] inside the row that shows [rowText]. */
    private fun clickInRow(rowText: String, label: String) =
        click(node(rowText).clickTarget().children.first { it.text() == label })

    /**
     * The index counts editable text nodes across the whole window in the order `typeInto` sees
     * them; on the names form, index 1 is the field whose value ends up in `english`.
     */
    private fun type(field: Int, value: String) {
        typeInto(nodes(), field, value)
        idle()
    }

    /**
     * For example png("names") writes target/library-names.png, relative to the working directory.
     */
    private fun png(name: String, view: View = act.window.decorView) = savePng(view, File("target/library-$name.png"))

    @Test
    fun namesAddPinEditDeleteAreStored() {
        val ctx = RuntimeEnvironment.getApplication()
        // An auto-learned entry sits below another, so deleting that one shifts the edited entry.
        UserData.saveNames(ctx, listOf(
            NameEntry("赵四", pinyin = "zhaosi", added = 100),
            NameEntry("王芳", pinyin = "wangfang", auto = true, heardAs = "王方", source = "auto", added = 50),
        ))
        // The names are saved before the screen is built, so its first composition already lists
        // both entries.
        show { NamesScreen(onBack = {}, kind = "person") }

        type(0, "张明")
        click("添加")
        // Adding saves off the main thread, so the store is polled instead of being read straight
        // after the click.
        waitFor("张明 saved") { UserData.names(ctx).any { it.text == "张明" } }
        // The new entry is expected at index 0, ahead of both seeded entries.
        val added = UserData.names(ctx).first()
        assertEquals("张明", added.text)
        assertEquals("zhangming", added.pinyin) // looked up from the bundled lexicon
        waitFor("message") { "已保存「张明」 · zhangming" in texts() }

        // The 置顶 button inside the 张明 row is pressed, not the row itself; afterwards that row's
        // text gains the 📌 prefix.
        clickInRow("张明", "置顶")
        assertTrue(UserData.names(ctx).first { it.text == "张明" }.pinned)
        assertTrue("📌 张明" in texts())

        // Load 王芳 into the form, delete 赵四 above it, then save the edit.
        click("王芳")
        // Tapping a row loads that entry into the form, which switches the form's button to 保存.
        assertTrue("保存" in texts())
        clickInRow("赵四", "删除")
        // Deletion also records the text in UserData.deleted, not only its removal from the list.
        assertTrue("赵四" in UserData.deleted(ctx))
        type(1, "Fang")
        click("保存")
        waitFor("edit saved") { UserData.names(ctx).any { it.english == "Fang" } }
        val names = UserData.names(ctx)
        // With 赵四 gone, only the new entry and the edited one remain, in that order.
        assertEquals(listOf("张明", "王芳"), names.map { it.text })
        val edited = names[1]
        // Editing only the English field must leave every other field of the auto-learned entry
        // unchanged; comparing them as one list reports all five values together when any one
        // differs.
        assertEquals(listOf(true, "王方", "auto", 50L, "wangfang"),
            listOf(edited.auto, edited.heardAs, edited.source, edited.added, edited.pinyin))
        png("names")

        // The library tab counts them and opens the people page.
        var opened: String? = null
        // The names activity stays alive until `close`; only `act` moves to the new page.
        show { LibraryScreen(onOpen = { opened = it }) }
        // The list holds a "2" beside the section titles; two names are stored at this point.
        assertTrue(texts().containsAll(listOf("人名", "2", "常用词", "我的说话习惯", "术语表", "说话记录")))
        png("library")
        click("人名")
        // The library tab does not navigate by itself; it only reports the key "people" through
        // onOpen.
        assertEquals("people", opened)
    }

    @Test
    fun pastedReplyImportsAndCanBeUndone() {
        val ctx = RuntimeEnvironment.getApplication()
        show { ProfileImportScreen(onBack = {}, initialSource = null, initialPaste = false) }
        // The button both places the prompt on the clipboard and starts an ACTION_VIEW intent;
        // Robolectric records that intent instead of launching anything, so `nextStartedActivity`
        // can inspect it.
        click("复制并打开 ChatGPT")
        val clip = act.getSystemService(ClipboardManager::class.java)!!
        assertTrue(clip.primaryClip!!.getItemAt(0).text.startsWith("请根据你对我的了解"))
        val open = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertTrue(open.dataString!!.startsWith("https://chatgpt.com/?q="))

        // The prompt itself is not a reply.
        click("粘贴回复并导入")
        // While the clipboard still holds the prompt, the import is refused with the 剪贴板里没有认出资料
        // message.
        assertTrue(texts().any { it.startsWith("剪贴板里没有认出资料") })
        png("import-steps")
        // Chat text comes before the markers; the assertions expect the import to read the
        // sections between 【开口资料】 and 【结束】 and to split the terms and names lines on 、.
        clip.setPrimaryClip(ClipData.newPlainText("ai", """
            好的，下面是你的资料：
            【开口资料】
            【称呼】
            小明
            【常用专有词】
            开口、Kaikou
            【常提到的名字】
            张明远、李雷
            【说话习惯】
            说话简短，常说「的话」。
            【翻译偏好】
            口语、简短
            【结束】
        """.trimIndent()))
        click("粘贴回复并导入")
        // The import finishes off the main thread, so the test waits for the 已保存：新加 summary before
        // reading storage.
        waitFor("import done") { texts().any { it.startsWith("已保存：新加") } }
        png("import")
        val imported = UserData.names(ctx).filter { it.source == "import:ChatGPT" }
        // Entries from both the common-terms section and the names section are stored in
        // UserData.names; the next check tells them apart by kind, and a name from the names
        // section is stored as "person".
        assertEquals(setOf("开口", "Kaikou", "张明远", "李雷"), imported.map { it.text }.toSet())
        assertEquals("person", imported.first { it.text == "张明远" }.kind)
        // Free-text sections such as the speaking habit are stored as ProfileStore notes, not as
        // names.
        val notes = ProfileStore.load(ctx).notes
        assertTrue(notes.any { it.text.contains("说话简短") })

        // Habits lists the notes and deletes one.
        show { HabitsScreen(onBack = {}, onImport = {}) }
        assertTrue(texts().any { it.contains("说话简短") })
        png("habits")
        // The first 删除 on the page is clicked; the count check only needs one note removed,
        // whichever it is.
        click("删除")
        assertEquals(notes.size - 1, ProfileStore.load(ctx).notes.size)

        // Sources shows the import and undoes it after confirming.
        var update: String? = null
        show { ProfileSourcesScreen(onBack = {}, onOpen = { update = it }) }
        // "4 个词和名字" matches the four imported entries asserted above.
        assertTrue(texts().any { it.contains("4 个词和名字") })
        png("sources")
        click("更新")
        // 更新 does not import anything here; it passes the source name to onOpen.
        assertEquals("ChatGPT", update)
        click("撤销")
        // 撤销 opens a confirmation dialog in its own window, and the default lookup covers only the
        // activity window, so the second 撤销 is searched in the dialog's decor view.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        click(node("撤销", dialog))
        // Undo removes every name tagged with this import and empties both records and notes,
        // which brings back the empty-state text.
        assertTrue(UserData.names(ctx).none { it.source == "import:ChatGPT" })
        assertTrue(ProfileStore.load(ctx).let { it.records.isEmpty() && it.notes.isEmpty() })
        assertTrue("还没有从 AI 导入过" in texts())
    }

    @Test
    fun historyListsNewestFirstAndDeletesOne() {
        val ctx = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        // 86_400_000 ms is one day, so this record lies three days back; its 12 and 1500 are
        // expected to show as "12 字 · 1.5s".
        History.add(ctx, HistRec(now - 3 * 86_400_000L, 12, 1500, "voice", "zh", "旧的一句"))
        History.add(ctx, HistRec(now, 30, 0, "translate", "en", "新的一句", "new one"))
        show { HistoryScreen(onBack = {}) }
        val t = texts()
        // Newest first: the translate record's 翻译输入框 label must come before the older record's 说话
        // label. `in 0 until` also fails when either label is missing, because indexOf then
        // returns -1.
        assertTrue(t.indexOf("翻译输入框") in 0 until t.indexOf("说话"))
        assertTrue("30 字 · →en" in t && "12 字 · 1.5s" in t)
        png("history")
        // The first 删除 belongs to the newest record, so only the older voice line should remain.
        click("删除")
        assertEquals(listOf("旧的一句"), History.list(ctx).map { it.text })
        assertFalse("翻译输入框" in texts())
    }
}
