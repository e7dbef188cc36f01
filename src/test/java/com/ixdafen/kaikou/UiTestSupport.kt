package com.ixdafen.kaikou

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.ixdafen.kaikou.net.Backend
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import org.robolectric.Shadows.shadowOf

/** The Compose root under [v], or null while no composition is attached there. */
fun composeRoot(v: View): ViewRootForTest? = v as? ViewRootForTest
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

/** This node and every node below it. */
fun SemanticsNode.subtree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.subtree() }

/** Every semantics node of the composition under [v]. */
fun semanticsNodes(v: View): List<SemanticsNode> = composeRoot(v)!!.semanticsOwner.unmergedRootSemanticsNode.subtree()

/** The text the node shows, if any. */
fun SemanticsNode.text(): String? = config.getOrNull(SemanticsProperties.Text)?.joinToString()

/** This node, or the nearest node above it that takes a click. */
fun SemanticsNode.clickTarget(): SemanticsNode =
    generateSequence(this) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }

/** Clicks [n]'s [clickTarget]. */
fun tap(n: SemanticsNode) { n.clickTarget().config[SemanticsActions.OnClick].action!!.invoke() }

/** Puts [s] into the [index]th text field among [nodes]. */
fun typeInto(nodes: List<SemanticsNode>, index: Int, s: String) {
    nodes.filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(s))
}

/** Draws [v] into the PNG file [out]. */
fun savePng(v: View, out: File) {
    val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    v.draw(Canvas(b))
    out.parentFile?.mkdirs()
    out.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/**
 * Called by a UI test's teardown, after its activities and services are closed. Calls still
 * running on the shared client resume their coroutines on Compose's main dispatcher, from an IO
 * thread, and that schedules a frame on the main Choreographer. Landing while Robolectric resets
 * between tests, it leaves a frame marked scheduled that never runs, so the next test's window is
 * never attached. Waits for those calls, then runs what they posted.
 */
fun settleBackground() {
    val end = System.currentTimeMillis() + 5_000
    // An open WebSocket stays a running call for as long as it lives.
    fun calls() = Backend.http.dispatcher.runningCalls().filter { it.request().header("Upgrade") == null }
    while (calls().isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
    repeat(3) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
}

/**
 * Called first in a UI test. Robolectric keeps the main thread's Choreographer, and Compose's main
 * dispatcher, across tests and empties their queue: a frame or dispatch that another thread asked
 * for during that reset stays marked as asked for with no message left to run it, and no later one
 * would be asked for. Clears the marks, then lets the dispatcher run what waits on it.
 */
fun freshFrames() {
    Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.setBoolean(Choreographer.getInstance(), false)
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as CoroutineDispatcher
    listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
        AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(ui, false)
    }
    ui.dispatch(EmptyCoroutineContext, Runnable {})
}
