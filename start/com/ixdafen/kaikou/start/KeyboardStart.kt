/*
 * Runs the app's input method service inside Robolectric, either as a one-off runner or through
 * the reusable `KeyboardHost`. `open` builds an activity holding one EditText, creates
 * KaikouImeService, binds the field's InputConnection and EditorInfo to it, adds its input view
 * below the field and waits for the engine. Each tap is a real touch event on that view, placed
 * from `keysFor` or from semantics bounds. After each tap, `settle` pumps the main looper and
 * reports selection changes back to the service through onUpdateSelection, since nothing else here
 * does. `closeAll` tears down every host made by `open`.
 */
package com.ixdafen.kaikou.start

import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import com.ixdafen.kaikou.composeRoot
import com.ixdafen.kaikou.ime.KaikouImeService
import com.ixdafen.kaikou.ime.KbController
import com.ixdafen.kaikou.ime.KbState
import com.ixdafen.kaikou.ime.keysFor
import com.ixdafen.kaikou.savePng
import com.ixdafen.kaikou.settleBackground
import com.ixdafen.kaikou.stubs.BackendStub
import com.ixdafen.kaikou.subtree
import com.ixdafen.kaikou.text
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * 启动键盘：宿主 Activity 里一个输入框，输入法服务像 Android 那样建起来，输入框的 EditorInfo 与
 * InputConnection 交给它（宿主的活），它的键盘视图放在输入框下方；再按 -Dkeys 在键的位置上点按。
 *
 *   mvn -q test -Dtest=KeyboardStart [-Dkeys=nihao␣]
 *
 * keys：字母点字母键，空格或 ␣ 点空格，其他字符点当前页上写着它的键；{del} {shift} {ret} {123}
 * {sym} {lang} {emoji} {space} 点对应功能键，{c2} 点候选条第 2 个候选，{more} 点候选条右端的展开。
 * 打印输入框的文字，把界面存成 target/keyboard.png。
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h760dp-xhdpi")
class KeyboardStart {
    @Test
    fun start() {
        BackendStub.start()
        val h = KeyboardHost.open()
        // Without -Dkeys, the runner types nihao and then presses space.
        val keys = System.getProperty("keys") ?: "nihao␣"
        h.type(keys)
        println("[KeyboardStart] keys=$keys")
        println("[KeyboardStart] field: ${h.field.text}")
        println("[KeyboardStart] on screen: ${h.texts()}")
        h.shot(File("target/keyboard.png"))
        println("[KeyboardStart] saved target/keyboard.png")
    }
}

/** 宿主：一个输入框 + 绑到它上面的 [KaikouImeService]，按位置点键。 */
class KeyboardHost private constructor(
    val activity: ComponentActivity, val field: EditText, val service: KaikouImeService, val view: View,
) {
    /**
     * Both are read from the service on each access, so they always reflect its current state.
     */
    val s: KbState get() = service.s
    val ctl: KbController get() = service.ctl
    /**
     * Converts between dp and the pixels that touch events and semantics bounds use; at the xhdpi
     * qualifier the density is 2.
     */
    private val density get() = view.resources.displayMetrics.density
    /**
     * The last selection reported to the service; `settle` compares against these so
     * onUpdateSelection fires only on a change, with these values as the old positions.
     */
    private var selStart = 0
    private var selEnd = 0

    /** 按 keys 的写法逐个点按（见 [KeyboardStart]）。 */
    fun type(keys: String) {
        var i = 0
        while (i < keys.length) {
            if (keys[i] == '{') {
                // If no closing brace follows, indexOf returns -1 and substring throws, so an
                // unterminated {name stops the run.
                val end = keys.indexOf('}', i)
                val name = keys.substring(i + 1, end)
                // Any name starting with c is read as a 1-based candidate number: {c2} taps index
                // 1. Names found in neither branch make getValue throw.
                if (name.startsWith("c")) tapCandidate(name.drop(1).toInt() - 1)
                else if (name == "more") touch(view.width - 20 * density, 30 * density)
                else key(mapOf("del" to "del", "shift" to "shift", "ret" to "return", "123" to "layout", "sym" to "sym",
                    "lang" to "lang", "emoji" to "emoji", "space" to "space").getValue(name))
                // Moves past the closing brace to the next key.
                i = end + 1
            } else {
                val ch = keys[i]
                when {
                    ch == ' ' || ch == '␣' -> key("space")
                    // Upper-case letters tap the same lower-case key without pressing shift, so
                    // 'N' taps key "n".
                    ch in 'a'..'z' || ch in 'A'..'Z' -> key(ch.lowercase())
                    else -> key(label = ch.toString())
                }
                i++
            }
        }
    }

    /** 点按 id 为 [id]（或写着 [label]）的键：在它的中心按下、抬起。 */
    fun key(id: String? = null, label: String? = null) {
        // keysFor works in dp and gives key centres in dp; for example a view 784 px wide at
        // density 2 gives w = 392, and the centre is scaled back to pixels for the touch.
        val w = view.width / density
        // Keys are looked up on the page the state currently shows; if nothing matches, first
        // throws NoSuchElementException.
        val k = keysFor(s.page, s.symbols, s.zh, w).first { if (id != null) it.id == id else it.label == label }
        touch(k.cx * density, k.cy * density)
    }

    /** 点候选条上第 [i] 个候选（从 0 数）。 */
    fun tapCandidate(i: Int) {
        val text = s.cands[i].text
        // Only nodes whose top lies within 45 dp of the view's top are matched, so a lower node
        // with the same text is skipped.
        val n = nodes().first { it.text() == text && it.boundsInRoot.top < 45 * density }
        touch(n.boundsInRoot.center.x, n.boundsInRoot.center.y)
    }

    /** 按文字找一个节点点按（如英文补全、联想词）。 */
    fun tapText(text: String) {
        val c = centerOf(text)
        touch(c.x, c.y)
    }

    /** 写着 [text] 的节点在键盘视图里的中心（像素）。 */
    fun centerOf(text: String): Offset = nodes().first { it.text() == text }.boundsInRoot.center

    /**
     * Down and up share one downTime and one point, with two frames between them, and `settle`
     * runs after the release so the service's response is applied before the next key.
     */
    private fun touch(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        frames(2)
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    /** 让主线程与引擎线程把手上的事做完，再像系统那样把光标变化告诉输入法。 */
    fun settle() {
        // Six rounds of one frame plus a 15 ms real sleep give the engine thread wall time to
        // finish, and two further frames apply what it posted back.
        repeat(6) { frames(1); Thread.sleep(15) }
        frames(2)
        val ns = field.selectionStart; val ne = field.selectionEnd
        // Only a real change is reported, for example a move from 0,0 to 2,2 after typing two
        // letters; the composing span comes from the field's Editable, and BaseInputConnection
        // returns -1 for it when there is none.
        if (ns != selStart || ne != selEnd) {
            val e = field.text
            service.onUpdateSelection(selStart, selEnd, ns, ne, BaseInputConnection.getComposingSpanStart(e), BaseInputConnection.getComposingSpanEnd(e))
            selStart = ns; selEnd = ne
            frames(2)
        }
    }

    /**
     * Each frame is 16 ms of virtual looper time.
     */
    private fun frames(n: Int) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        // 读位置前先把待做的测量与布局做完（触摸分发时 Compose 也会先做）。
        val root = composeRoot(view)!!.also { it.measureAndLayoutForTest() }
        // The unmerged tree is walked, so text inside merged rows and buttons is still found as
        // its own node.
        return root.semanticsOwner.unmergedRootSemanticsNode.subtree()
    }

    /** 键盘上能看到的文字。 */
    fun texts(): List<String> = nodes().mapNotNull { it.text() }

    /** 把宿主界面（输入框 + 键盘）画成 PNG。 */
    fun shot(out: File) = savePng(activity.window.decorView, out)

    companion object {
        // Kept in the companion, so this list spans every host and test in the JVM until
        // `closeAll` empties it.
        private val opened = mutableListOf<Pair<ActivityController<ComponentActivity>, KaikouImeService>>()

        /** 关掉开过的宿主与服务：Compose 的主线程调度器跨测试存活，不能给下一个测试留下排队的活。 */
        fun closeAll() {
            // Each service is destroyed before its host activity, and the list is then cleared so
            // a second call does nothing.
            opened.forEach { (c, service) -> service.onDestroy(); c.pause().stop().destroy() }
            opened.clear()
            settleBackground()
        }

        /** 建宿主与服务，绑好输入框，等拼音引擎装好。 */
        fun open(): KeyboardHost {
            val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
            val activity = controller.get()
            val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val field = EditText(activity).apply { inputType = InputType.TYPE_CLASS_TEXT; hint = "输入框" }
            box.addView(field, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            activity.setContentView(box)
            // The field takes focus before the service exists, as a focused editor would when an
            // input method starts.
            field.requestFocus()
            val service = Robolectric.setupService(KaikouImeService::class.java)
            opened += controller to service
            // 系统替输入法做的：绑定输入框的连接，开始输入，显示键盘视图。
            val ei = EditorInfo().apply { packageName = activity.packageName; fieldId = field.id }
            val ic = field.onCreateInputConnection(ei)
            val im = service.onCreateInputMethodInterface() as InputMethod
            im.bindInput(InputBinding(ic, null, Process.myUid(), Process.myPid()))
            // Binding and then startInput hand the service the field's connection, the order in
            // which the system delivers them.
            im.startInput(ic, ei)
            val view = service.onCreateInputView()
            box.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The input view is created and attached before onStartInputView, so the keyboard has
            // a view to show when input starts.
            service.onStartInputView(ei, false)
            val h = KeyboardHost(activity, field, service, view)
            val until = System.currentTimeMillis() + 30_000
            // Pumps frames for up to 30 s of real time until the engine exists; if it never
            // appears, the loop just ends and the host is returned anyway.
            while (service.ctl.engine == null && System.currentTimeMillis() < until) { h.frames(1); Thread.sleep(20) }
            // Reports the field's starting selection to the service before any key is tapped.
            h.settle()
            return h
        }
    }
}
