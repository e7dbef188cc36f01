package com.ixdafen.kaikou

import android.os.Looper
import android.view.Choreographer
import com.ixdafen.kaikou.net.Backend
import java.time.Duration
import org.robolectric.Shadows.shadowOf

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
 * Called first in a UI test. Robolectric keeps the main thread's Choreographer across tests and
 * empties its queue: a frame that another thread scheduled during that reset stays marked
 * scheduled with no message left to run it, and no later frame would be asked for.
 */
fun freshFrames() =
    Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.setBoolean(Choreographer.getInstance(), false)
