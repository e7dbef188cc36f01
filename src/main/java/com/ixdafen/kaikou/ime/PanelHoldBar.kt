/*
 * Drives the space gesture from a panel bar. A new press calls spaceDown(true), each move of that
 * same pointer forwards its position to spaceMove, and lifting it calls spaceUp.
 */
package com.ixdafen.kaikou.ime

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// ── 面板长按条（按下即空格按下，滑动持续更新，松开即空格抬起）──
internal suspend fun AwaitPointerEventScope.panelHoldBar(ctl: KbController, density: Float) {
    while (true) {
        val down = awaitPointerEvent()
        val ch = down.changes.firstOrNull { it.pressed && !it.previousPressed } ?: continue
        ch.consume()
        ctl.hapticKey(false)
        ctl.spaceDown(true)
        val id = ch.id
        var release = false
        while (!release) {
            val ev = awaitPointerEvent()
            val pc = ev.changes.firstOrNull { it.id == id }
            // If the tracked pointer disappears from the event, the hold ends without calling
            // spaceUp.
            if (pc == null) { release = true; break }
            pc.consume()
            if (!pc.pressed) { ctl.spaceUp(); release = true }
            else ctl.spaceMove(pc.position.x / size.width, pc.position.y / density + 221f)
        }
    }
}
