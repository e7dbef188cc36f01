/*
 * Robolectric tests that launch MainActivity with a `screen` extra naming one settings page,
 * operate its controls through Compose semantics actions, and check what each control writes to
 * Prefs, UserData or the recordings list. Each test calls `open` once, which stores the controller
 * in `activity` and the window in `root`; `click`, `type` and `shot` act on `root` unless they are
 * given a dialog's decor view. `setUp` calls freshFrames and starts the backend stub, and
 * `tearDown` clears the fake microphone source and destroys the activity, so no test inherits
 * another's audio source or activity.
 */
package com.ixdafen.kaikou.ui

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.ixdafen.kaikou.MainActivity
import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.UserData
import com.ixdafen.kaikou.audio.VoiceRecorder
import com.ixdafen.kaikou.freshFrames
import com.ixdafen.kaikou.net.Consent
import com.ixdafen.kaikou.savePng
import com.ixdafen.kaikou.semanticsNodes
import com.ixdafen.kaikou.settleBackground
import com.ixdafen.kaikou.stubs.BackendStub
import com.ixdafen.kaikou.subtree
import com.ixdafen.kaikou.text
import com.ixdafen.kaikou.typeInto
import java.io.File
import java.time.Duration
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController

/** Each settings sub-page opened the way the app opens it (MainActivity's `screen` extra). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp-xhdpi")
class SettingsPagesTest {
    /**
     * Both are looked up again on every access, so they always reach the current test's
     * application and its Prefs.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs.get(ctx)
    /**
     * Set by `open`; every helper defaults to this window, so `open` must come before any lookup.
     */
    private lateinit var root: View
    /**
     * Left null when a test never opens a page, so tearDown's safe calls skip the teardown.
     */
    private var activity: ActivityController<MainActivity>? = null

    @Before fun setUp() {
        freshFrames()
        BackendStub.start()
    }

    /** Compose's main dispatcher outlives the test: leave nothing queued for the next one. */
    @After fun tearDown() {
        // Only the mic test installs a source; clearing it here keeps that tone from feeding any
        // later recording.
        ShadowAudioRecord.clearSource()
        activity?.pause()?.stop()?.destroy()
        settleBackground()
    }

    /**
     * The 300 ms default of virtual time gives a page change or a stored value room to show up;
     * callers pass a shorter or longer span where needed.
     */
    private fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The page is chosen only by the `screen` extra, for example open("kb") for the keyboard page.
     */
    private fun open(screen: String) {
        val i = Intent(ctx, MainActivity::class.java).putExtra("screen", screen)
        activity = Robolectric.buildActivity(MainActivity::class.java, i).setup()
        root = activity!!.get().window.decorView
        idle()
    }

    private fun nodes(v: View = root) = semanticsNodes(v)
    private fun texts(v: View = root) = nodes(v).mapNotNull { it.text() }

    /** Clicks the smallest clickable node holding [label] (the row, the switch row, the link). */
    private fun click(label: String, v: View = root) {
        // The smallest subtree wins so that a label inside a row clicks that row and not an
        // enclosing list that also contains the label; the OnClick action is invoked directly
        // rather than through a touch event.
        val n = nodes(v).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.subtree().any { c -> c.text() == label } }
            .minByOrNull { it.subtree().size } ?: error("no '$label' in ${texts(v)}")
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun type(index: Int, s: String) {
        typeInto(nodes(), index, s)
        idle()
    }

    private fun shot(name: String, v: View = root) {
        idle(1000) // let switch thumbs finish moving
        savePng(v, File("target/settings-$name.png"))
    }

    /**
     * The first three clicks each change a value from its default; 轻 picks the haptic strength.
     */
    @Test fun keyboardPageStoresFeelSpaceHapticAndClipboard() {
        open("kb")
        assertTrue(texts().containsAll(listOf("按键放大预览", "原地发光", "标准", "剪贴板小条", "拼音输入")))
        shot("kb")
        click("按键放大预览")
        click("剪贴板预览")
        click("变成录音胶囊")
        click("轻")
        // Each getter's fallback is the opposite of the expected value, so a key that was never
        // written fails its check rather than passing by default.
        assertFalse(prefs.getBoolean("kb_key_preview", true))
        assertTrue(prefs.getBoolean("kb_clip_preview_v7", false))
        assertEquals("capsule", prefs.getString("kb_space_style", null))
        assertEquals(1, prefs.getInt("kb_haptic", 2))
        // Hints can only be on while swipe input is: turning swipe off then hints on keeps hints off.
        click("上滑输入符号")
        click("显示键上符号提示")
        assertFalse(prefs.getBoolean("kb_swipe_sym", true))
        assertFalse(prefs.getBoolean("kb_key_hints", true))
    }

    @Test fun pinyinPageStoresFuzzyRulesAndClearsLearned() {
        // One learned word and one bigram are stored in tab-separated lines so that clearing has
        // something to remove.
        prefs.edit().putString("pinyin_learn", "ni\t你\t3\n").putString("pinyin_bigram", "你\t好\t2\n").apply()
        open("pinyin")
        click("z ↔ zh")
        click("an ↔ ang")
        // Fuzzy rules are stored as one comma-separated string and compared as a set, because
        // their order is not asserted.
        assertEquals(setOf("z-zh", "an-ang"), prefs.getString("pinyin_fuzzy", "")!!.split(",").toSet())
        click("z ↔ zh")
        // A second click on a rule removes it, leaving only an-ang.
        assertEquals("an-ang", prefs.getString("pinyin_fuzzy", null))
        shot("pinyin")
        click("清除学到的词")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        click("清除", dialog)
        // Clearing removes both keys and raises pinyin_learn_gen from 0 (absent) to 1.
        assertFalse(prefs.contains("pinyin_learn") || prefs.contains("pinyin_bigram"))
        assertEquals(1, prefs.getInt("pinyin_learn_gen", 0))
        assertTrue("已清除学到的词" in texts())
    }

    @Test fun translationPageStoresTargetAndFavourites() {
        open("tr")
        click("日语")
        // Choosing a language writes it to both target_lang and target_lang_last.
        assertEquals("ja", prefs.getString("target_lang", null))
        assertEquals("ja", prefs.getString("target_lang_last", null))
        click("不翻译")
        assertEquals("none", prefs.getString("target_lang", null))
        // 不翻译 changes only target_lang to "none"; target_lang_last keeps ja.
        assertEquals("ja", prefs.getString("target_lang_last", null))
        click("移除") // the first favourite, 韩语
        assertEquals("th,vi", prefs.getString("tr_fav_langs", null))
        click("添加常用语言")
        click("英语")
        // Adding keeps the stored order and appends the new code, so en comes last.
        assertEquals("th,vi,en", prefs.getString("tr_fav_langs", null))
        shot("tr")
    }

    @Test fun glossaryAddsReplacesAndDeletes() {
        open("glossary")
        type(0, "起订量"); type(1, "MOQ"); click("添加")
        type(0, "样品"); type(1, "sample"); click("添加")
        type(0, "起订量"); type(1, "minimum order"); click("添加")
        // There is one entry per Chinese term, in first-added order: the third add replaced MOQ
        // with "minimum order" in place instead of adding a row.
        assertEquals(listOf("起订量" to "minimum order", "样品" to "sample"), UserData.glossary(ctx).map { it.zh to it.en })
        shot("glossary")
        // The first 删除 belongs to 起订量, so only 样品 remains.
        click("删除")
        assertEquals(listOf("样品"), UserData.glossary(ctx).map { it.zh })
    }

    @Test fun voicePageStoresHistorySwitchAndClearsHistory() {
        open("voice")
        assertTrue(texts().containsAll(listOf("启用开口键盘", "在线语音识别与翻译", "诊断")))
        shot("voice")
        click("保存说话记录")
        // The switch's fallback of true means the check passes only if a false value was actually
        // written.
        assertFalse(prefs.getBoolean("history_text", true))
        // A history_v1 value is written so that clearing has something to remove.
        prefs.edit().putString("history_v1", "[]").apply()
        click("清空说话记录")
        click("清空", ShadowDialog.getLatestDialog().window!!.decorView)
        assertFalse(prefs.contains("history_v1"))
    }

    @Test fun diagnosticsPutsLocalRowsFirstThenReachesTheServer() {
        open("diag")
        // Presses 检查连接, sleeps and idles while 正在检查… is still shown (at most 50 rounds, about 5 s
        // of real time), then returns the verdict line, found by one of its three possible
        // openings.
        fun check(): String {
            click("检查连接")
            repeat(50) { if ("正在检查…" in texts()) { Thread.sleep(100); idle(100) } }
            return texts().first { it.startsWith("上面标") || it.startsWith("看起来") || it.startsWith("本机权限") }
        }
        // Nothing is set up on a fresh host, so the local rows come first in the verdict.
        assertEquals("上面标「需要处理」的项先弄好，再回来检查。", check())
        // These four steps make the host look set up: the keyboard is enabled and made the default
        // input method, the record-audio permission is granted and data consent is given.
        val imm = ctx.getSystemService(InputMethodManager::class.java)
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(InputMethodInfo(ctx.packageName, "${ctx.packageName}.ime.KaikouImeService", "开口", null)))
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "${ctx.packageName}/.ime.KaikouImeService")
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Consent.grant(ctx)
        Thread.sleep(1100); idle() // the setup state is polled once a second
        // Once every local row passes, the verdict also depends on the server check against the
        // stub.
        assertEquals("看起来都正常。再试一次按住说话。", check())
        shot("diag")
    }

    @Test fun micPageSavesAWavWhileHeld() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var t = 0
        // A 440 Hz tone at about -12 dBFS, delivered at the device's pace (20 ms per read).
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each call fills all n requested samples; `t` keeps counting across reads, so the
            // wave continues without a jump. Dividing by 16000 means 16000 samples per second, so
            // at t = 10 the phase is 0.55π and the sample is 8000 × 0.988, about 7901.
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                for (i in 0 until n) a[off + i] = (8000 * sin(2 * Math.PI * 440 * t++ / 16000)).toInt().toShort()
                return n
            }
        })
        open("mic")
        // The touch point is the centre of the hint text's bounds in window pixels, and the down
        // and up events both use it.
        val target = nodes().first { it.text() == "按住这里说话" }.boundsInWindow.center
        fun touch(action: Int) = root.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, target.x, target.y, 0))
        touch(MotionEvent.ACTION_DOWN); idle(50)
        assertTrue("正在录音，松手保存" in texts())
        // The finger is held for about 600 ms of real time so the recorder thread can read roughly
        // 30 chunks of 20 ms before release.
        Thread.sleep(600); idle(50)
        touch(MotionEvent.ACTION_UP); idle()
        val saved = VoiceRecorder.list(ctx)
        assertEquals(1, saved.size)
        // The file must be longer than 44 + 8000 = 8044 bytes.
        assertTrue(saved[0].length() > 44 + 8000)
        // The visible texts are the failure message; both a 已保存 rec_ line and the saved file's own
        // name must be on screen.
        assertTrue(texts().toString(), texts().any { it.startsWith("已保存 rec_") } && saved[0].name in texts())
        shot("mic")
    }

    @Test fun licensesListTheShippedLibraries() {
        open("licenses")
        assertTrue(texts().containsAll(listOf("Jetpack Compose / AndroidX", "OkHttp / Okio", "SCOWL 英文词表（wamerican）", "DejaVu Sans 字体")))
        // Clicking a library row expands it, and that is where the licence text appears.
        click("rime 朙月拼音词库（luna-pinyin）")
        assertTrue(texts().any { it.contains("GNU Library General Public License") })
        shot("licenses")
    }
}
