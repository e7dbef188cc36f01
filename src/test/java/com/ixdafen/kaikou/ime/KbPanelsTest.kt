/*
 * Runs the keyboard service through KeyboardHost against BackendStub, with a fake microphone,
 * checking hold-to-talk, the language and result panels, translating typed and copied text, tone
 * and scene settings, emoji search and recents, sign-in and rate-limit notices. Each test signs in
 * on a background thread when it needs to, then sends real touch events while stepping the main
 * looper along with the wall clock, and waits for results by polling the service state s.
 * Assertions read s, the field text and saved prefs, and some steps save screenshots under
 * target/.
 */
package com.ixdafen.kaikou.ime

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.ixdafen.kaikou.MainActivity
import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.clickTarget
import com.ixdafen.kaikou.freshFrames
import com.ixdafen.kaikou.net.AccountSession
import com.ixdafen.kaikou.net.Consent
import com.ixdafen.kaikou.net.RateGate
import com.ixdafen.kaikou.semanticsNodes
import com.ixdafen.kaikou.subtree
import com.ixdafen.kaikou.tap
import com.ixdafen.kaikou.text
import com.ixdafen.kaikou.start.KeyboardHost
import com.ixdafen.kaikou.stubs.BackendStub
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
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

/** 键盘面板：按住空格说话、语言与结果面板、打字翻译、表情搜索与最近、未登录与限流，全走服务和它的视图。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h760dp-xhdpi")
class KbPanelsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        freshFrames()
        BackendStub.start()
        Consent.grant(ctx)
        // Clears a cooldown that an earlier test's rate-limited reply may have left, so voice is
        // not refused here.
        RateGate.coolUntil = 0L
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 设备的麦克风：按实时速度给出 440Hz 正弦波。
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // n keeps counting across reads, so the wave continues without a break from one buffer
            // to the next.
            var n = 0L
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // At 16,000 samples a second, 16 samples take 1 ms, so a read of 1,600 samples
                // sleeps 100 ms and audio arrives at real-time speed.
                Thread.sleep(size / 16L)
                // Amplitude 6000 out of the 16-bit range of ±32,767.
                for (i in 0 until size) a[off + i] = (6000 * sin(2 * PI * 440 * n++ / 16000)).toInt().toShort()
                return size
            }
        })
    }

    @After fun tearDown() { ShadowAudioRecord.clearSource(); KeyboardHost.closeAll() }

    /**
     * The 16 ms default is about one frame.
     */
    private fun idle(ms: Long = 16) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls until done() holds, failing after 30 s of wall time; each pass advances the looper 16
     * ms and sleeps 10 ms of real time, so both main-thread work and background threads make
     * progress.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            idle(); Thread.sleep(10)
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        }
    }

    private fun signIn(email: String) {
        val d = CoroutineScope(Dispatchers.IO).async {
            // The verification code is the one the stub recorded for this address; !! fails if
            // none was sent.
            AccountSession.sendCode(ctx, email); AccountSession.verify(ctx, BackendStub.codeFor(email)!!)
        }
        // Waits only until the job has completed; its result is not read here.
        waitFor("sign-in") { d.isCompleted }
    }

    /** 按住空格 [ms] 毫秒（时钟与麦克风同步走），中途 [swipeUp] 时上滑到键盘顶上，再调 [during]，然后松开。 */
    private fun KeyboardHost.holdSpace(ms: Long, swipeUp: Boolean = false, during: () -> Unit = {}) {
        val d = view.resources.displayMetrics.density
        // Key positions are laid out in dp, so the view's width is turned into dp first.
        val k = keysFor(s.page, s.symbols, s.zh, view.width / d).first { it.id == "space" }
        // The key's centre is scaled back to pixels: at xhdpi the density is 2, so a centre at 196
        // dp lands at 392 px.
        hold(k.cx * d, k.cy * d, ms, swipeUp, during)
    }

    /** 在键盘视图的 ([x], [y]) 像素处按住，其余同 [holdSpace]。 */
    private fun KeyboardHost.hold(x: Float, y: Float, ms: Long, swipeUp: Boolean = false, during: () -> Unit = {}) {
        val d = view.resources.displayMetrics.density
        val t0 = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0))
        var t = 0L; var mid = false
        // Each 20 ms step sleeps and advances the looper by the same 20 ms, so the clock and the
        // microphone move together; for ms = 900 the midpoint step is the first one with t ≥ 450,
        // at t = 460.
        while (t < ms) { Thread.sleep(20); idle(20); t += 20; if (!mid && t >= ms / 2) { mid = true
            // The swipe moves to 30 dp from the view's top, the cancel area.
            if (swipeUp) { view.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 30 * d, 0)); idle() }
            during() } }
        view.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        // Lets the keyboard finish handling the release before the caller checks its state.
        settle()
    }

    /**
     * Matches whole texts only.
     */
    private fun KeyboardHost.shown(text: String) = texts().any { it == text }

    @Test fun holdSpaceTypesTranscriptThenTranslatesAndPickReplaces() {
        signIn("voice@example.cn")
        // With the language set to "none", dictation is inserted without translating.
        Prefs.get(ctx).edit().putString(Prefs.KEY_LANG, "none").apply()
        val h = KeyboardHost.open()
        // 不翻译：说的话直接打进输入框。
        h.holdSpace(900) {
            // These checks run at the midpoint of the hold, while recording is still going.
            assertTrue(h.s.holding && h.s.recording)
            assertTrue(h.texts().toString(), h.shown("上滑取消 · 松开上屏"))
            h.shot(File("target/panels-voice.png"))
        }
        waitFor("transcript") { h.s.vPhase == VPhase.Done }
        val first = h.field.text.toString()
        // The stub's transcripts start with "收到", and the field holds exactly the transcript.
        assertTrue(first, first.startsWith("收到") && first == h.s.vTranscript)
        assertEquals(Panel.None, h.s.panel)

        // 语言面板选英语，再说一次：结果面板列出译文，点第二条替换刚打进去的话。
        h.ctl.toggleLangPanel(); h.settle()
        // The language panel is opened through the controller here, not by a tap.
        assertTrue(h.shown("翻译成"))
        h.shot(File("target/panels-lang.png"))
        h.tapText("英语 · English")
        assertEquals("en", h.s.target.code)
        // Picking a language also saves it to prefs.
        assertEquals("en", Prefs.get(ctx).getString(Prefs.KEY_LANG, null))
        h.holdSpace(900)
        waitFor("translations") { h.s.vPhase == VPhase.Done }
        val t2 = h.s.vTranscript
        // The stub answers each translation with rows tagged "[en]" and "[en#2]".
        waitFor("rows") { h.shown("[en] $t2") && h.shown("[en#2] $t2") }
        h.shot(File("target/panels-result.png"))
        h.tapText("[en#2] $t2")
        // The second dictation was inserted after first, and the picked row replaces it.
        assertEquals("$first[en#2] $t2", h.field.text.toString())
        // 用中文：换回原话；回到打字。
        h.tapText("用中文")
        // "用中文" swaps the translation back to the spoken text.
        assertEquals(first + t2, h.field.text.toString())
        h.ctl.backToTyping(); h.settle()
        assertEquals(Panel.None, h.s.panel)
        // 上滑到取消区松开：什么也不打。
        h.holdSpace(700, swipeUp = true) { assertTrue(h.s.cancelling && h.shown("松开手指，取消输入")) }
        // After a cancelled hold there is a notice, and the field keeps its text.
        assertEquals("已取消", h.s.notice)
        assertEquals(first + t2, h.field.text.toString())
    }

    @Test fun typedTextTranslatesAndRateLimitedReplyShowsAndBlocksVoice() {
        signIn("typed@example.cn")
        Prefs.get(ctx).edit().putString(Prefs.KEY_LANG, "ja").apply()
        val h = KeyboardHost.open()
        // The selection is 3, the end of the three-character text.
        h.field.setText("明天见"); h.field.setSelection(3); h.settle()
        // The translate button's label names the target language from prefs.
        h.tapText("译 · 日语")
        waitFor("rows") { h.shown("[ja] 明天见") && h.shown("[ja#2] 明天见") }
        assertTrue(h.shown("专业"))
        h.tapText("[ja#2] 明天见")
        assertEquals("[ja#2] 明天见", h.field.text.toString())

        // 服务端限流：换语气重译得到限流提示，冷却期间按住空格也被拒。
        BackendStub.limit("minute")
        // BackendStub.limit makes the next reply a per-minute rate limit; changing the tone asks
        // for the translation again.
        h.tapText("亲切")
        waitFor("rate-limited") { h.s.vPhase == VPhase.Error }
        h.settle()
        assertTrue(h.texts().toString(), h.shown("用得太快了，歇几秒再试") && h.shown("重试"))
        h.ctl.backToTyping(); h.settle()
        h.holdSpace(700)
        // During the cooldown a hold is refused with the same notice, and nothing is typed.
        assertEquals("用得太快了，歇几秒再试", h.s.notice)
        assertEquals("[ja#2] 明天见", h.field.text.toString())
    }

    @Test fun holdingTheResultPanelBarSpeaksAgainAndSlidingUpCancels() {
        signIn("bar@example.cn")
        Prefs.get(ctx).edit().putString(Prefs.KEY_LANG, "en").apply()
        val h = KeyboardHost.open()
        h.field.setText("下周二见面"); h.field.setSelection(5); h.settle()
        h.tapText("译 · 英语")
        waitFor("rows") { h.shown("[en] 下周二见面") }
        h.tapText("[en] 下周二见面")
        // 按住面板底行的「按住 说话」：松开后新的话译出来，列在面板里。
        val bar = h.centerOf("按住 说话")
        h.hold(bar.x, bar.y, 900) { assertTrue(h.s.holding && h.shown("正在听…")) }
        waitFor("translations") { h.s.vPhase == VPhase.Done }
        val t = h.s.vTranscript
        assertTrue(t, t.startsWith("收到"))
        waitFor("rows") { h.shown("[en] $t") }
        // Speaking from the bar keeps the result panel open with the new rows.
        assertEquals(Panel.Result, h.s.panel)
        // 再按住，上滑到取消区松开：已取消，语音层收起。
        h.hold(bar.x, bar.y, 700, swipeUp = true) { assertTrue(h.s.cancelling) }
        assertEquals("已取消", h.s.notice)
        // Cancelling clears both holding and recording.
        assertTrue(!h.s.holding && !h.s.recording)
    }

    @Test fun toneSceneAndAutoTranslateChosenInSettingsReachTheKeyboard() {
        signIn("tone@example.cn")
        Prefs.get(ctx).edit().putString(Prefs.KEY_LANG, "ja").apply()
        // 设置 → 翻译：选亲切、报价，关掉松手自动翻译；再打开这一页，选择都还在。
        fun page() = Robolectric.buildActivity(MainActivity::class.java, Intent(ctx, MainActivity::class.java).putExtra("screen", "tr"))
            .setup().also { idle(300) }
        // The "tr" screen extra opens the translation settings page, and idle gives it 300 ms to
        // settle.
        fun nodes(a: android.app.Activity) = semanticsNodes(a.window.decorView)
        var a = page()
        // Each tap is followed by 300 ms of idling, and the activity is then destroyed and
        // rebuilt, so the checks below read saved values.
        listOf("亲切", "报价", "松手自动翻译").forEach { t -> tap(nodes(a.get()).first { it.text() == t }); idle(300) }
        a.pause().stop().destroy()
        a = page()
        val texts = nodes(a.get()).mapNotNull { it.text() }
        assertTrue(texts.toString(), texts.containsAll(listOf("现在选的是 亲切", "现在选的是 报价")))
        val row = nodes(a.get()).first { it.text() == "松手自动翻译" }.clickTarget()
        // The switch state sits on some node in the row's subtree, not necessarily on the row
        // itself.
        assertEquals(ToggleableState.Off, row.subtree().firstNotNullOf { it.config.getOrNull(SemanticsProperties.ToggleableState) })
        a.pause().stop().destroy()

        // 键盘：翻译请求带着选的语气与场景（替身据此写出意图）；按住说话松手只打出中文。
        val h = KeyboardHost.open()
        // The 亲切 and 报价 choices reach the stub as friendly and quotation, and the stub echoes them
        // in vIntent.
        h.field.setText("明天见"); h.field.setSelection(3); h.settle()
        h.tapText("译 · 日语")
        waitFor("rows") { h.shown("[ja] 明天见") }
        assertEquals("按friendly语气、quotation场景把这句话翻成 ja", h.s.vIntent)
        h.ctl.backToTyping(); h.field.setText(""); h.settle()
        h.holdSpace(900)
        waitFor("transcript") { h.s.vPhase == VPhase.Done }
        // With auto-translate turned off, releasing types only the Chinese transcript and opens no
        // panel.
        assertTrue(h.s.vTranscript, h.s.vTranscript.startsWith("收到") && h.field.text.toString() == h.s.vTranscript)
        assertEquals(Panel.None, h.s.panel)
    }

    @Test fun freshForeignClipIsOfferedTranslatedAndRecorded() {
        signIn("clip@example.cn")
        val h = KeyboardHost.open()
        // 刚复制了一句外文，再回到输入框。
        val clip = ClipData.newPlainText("", "See you tomorrow")
        // The clip is placed on the clipboard before its timestamp is set below.
        ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(clip)
        // 系统按 currentTimeMillis 给剪贴板打时间戳（Robolectric 的影子用的是开机时钟）。
        clip.description.setTimestamp(System.currentTimeMillis())
        // Calling onStartInputView again acts like coming back to the field, which is when a fresh
        // clip is offered.
        h.service.onStartInputView(EditorInfo(), false); h.settle()
        assertTrue(h.texts().toString(), h.shown("粘贴") && h.shown("剪贴板里的内容") && h.shown("翻译"))
        h.shot(File("target/panels-clip.png"))
        h.tapText("翻译")
        waitFor("rows") { h.shown("[zh] See you tomorrow") }
        // A foreign clip is translated into Chinese and shown in the result panel.
        assertTrue(h.s.toZh && h.s.panel == Panel.Result)
        h.tapText("[zh] See you tomorrow")
        assertEquals("[zh] See you tomorrow", h.field.text.toString())
        // 处理过的剪贴板记下时间，下次开始输入不再提示。
        assertTrue(Prefs.get(ctx).getLong("clip_handled_ts", 0L) >= clip.description.timestamp)
        // A second start of input with the same clip shows no offer.
        h.ctl.backToTyping(); h.service.onStartInputView(EditorInfo(), false); h.settle()
        assertTrue(!h.s.clipOffer && !h.shown("粘贴"))
    }

    @Test fun emojiSearchInsertsAndShowsInRecentsAndSuggests() {
        // Emoji features work without signing in.
        val h = KeyboardHost.open()
        // 候选条里的表情建议来自表情关键词表。
        h.type("gou")
        // Typing the pinyin "gou" puts the dog emoji among the candidates.
        assertTrue(h.s.cands.map { it.text }.toString(), h.s.cands.any { it.isEmoji && it.text == "🐶" })
        // Words in braces are special keys: three deletes remove "gou", then the emoji panel
        // opens.
        h.type("{del}{del}{del}{emoji}")
        assertTrue(h.texts().toString(), h.shown("搜索表情") && h.shown("笑脸"))
        h.tapText("搜索表情")
        // While the search box is active, typed keys go into emojiQuery, not the field.
        h.type("dog")
        assertEquals("dog", h.s.emojiQuery)
        h.shot(File("target/panels-emoji-search.png"))
        h.tapText("🐶")
        assertEquals("🐶", h.field.text.toString())
        h.type("{ret}")
        assertTrue(h.texts().toString(), h.shown("最近") && h.shown("🐶"))
        // Recents are saved as one string; here it holds just the one emoji.
        assertEquals("🐶", Prefs.get(ctx).getString("emoji_recents", null))
        h.shot(File("target/panels-emoji.png"))
    }

    @Test fun signedOutHoldShowsNoticeThatOpensAccount() {
        val h = KeyboardHost.open()
        // Without an account session, holding space types nothing and only shows a notice.
        h.holdSpace(700)
        assertEquals("请先登录 · 点这里去登录", h.s.notice)
        assertEquals("", h.field.text.toString())
        h.tapText("请先登录 · 点这里去登录")
        // nextStartedActivity takes the intent that tapping the notice started.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("account", next.getStringExtra("screen"))
    }
}
