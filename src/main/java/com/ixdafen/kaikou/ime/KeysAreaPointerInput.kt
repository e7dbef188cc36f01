/*
 * Routes multi-touch on the key area. Each new pointer is bound to its nearest key in a Ptr stored
 * in ptrs by pointer id. Moves of that pointer update swipe arming for the key. Release removes
 * the Ptr and commits the key's action through the controller. state carries the pressed and armed
 * flags from down through move to up.
 */
package com.ixdafen.kaikou.ime

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// ── 键区手势（多触点分发）──
internal suspend fun PointerInputScope.keysAreaPointerInput(
    ptrs: HashMap<PointerId, Ptr>, state: KbState, ctl: KbController,
    scope: CoroutineScope, density: Float, keysNow: State<List<KeyDef>>,
) = awaitPointerEventScope { keysAreaPointerEvents(ptrs, state, ctl, scope, density, keysNow) }

/** 一个触点：按下的键、按下处（键盘坐标 dp），以及删除键长按的连删任务。 */
internal class Ptr(val key: KeyDef, val x0: Float, val y0: Float) {
    /**
     * Repeat job for the delete key; cancelled on release or when the clear-all swipe arms.
     */
    var repeat: Job? = null
}

/**
 * 每个触点按下时取离它最近的键；字母、符号等在抬起时上屏，删除与空格在按下时就开始。
 * 字母键上滑 20dp 出该键的符号，删除键左滑 60dp 松开清空，空格的移动交给语音手势。
 * 计时都走 [scope]：这里只能挂起在指针事件上。
 */
internal suspend fun AwaitPointerEventScope.keysAreaPointerEvents(
    ptrs: HashMap<PointerId, Ptr>, state: KbState, ctl: KbController,
    scope: CoroutineScope, density: Float, keysNow: State<List<KeyDef>>,
) {
    while (true) {
        val ev = awaitPointerEvent()
        for (ch in ev.changes) {
            val x = ch.position.x / density
            // Positions are converted from pixels to dp, and y is shifted by KEYS_TOP so it
            // matches key positions in keyboard space.
            val y = ch.position.y / density + KEYS_TOP
            if (ch.pressed && !ch.previousPressed) {
                // If no keys are available, the pointer is skipped and left unconsumed.
                val k = keysNow.value.minByOrNull { it.dist(x, y) } ?: continue
                ch.consume()
                val p = Ptr(k, x, y)
                ptrs[ch.id] = p
                state.pressed[k.id] = true
                when (k.kind) {
                    KeyKind.Space -> { ctl.hapticKey(false); ctl.spaceDown() }
                    // Delete fires once on down, then keyRepeatHold keeps deleting in scope until
                    // this job is cancelled.
                    KeyKind.Delete -> { ctl.hapticKey(true); ctl.delete(); p.repeat = scope.launch { keyRepeatHold(ctl) } }
                    KeyKind.Shift -> { ctl.hapticKey(true); ctl.shiftPressed() }
                    KeyKind.Letter, KeyKind.Char -> ctl.hapticKey(false)
                    else -> ctl.hapticKey(true)
                }
            } else if (ch.pressed) {
                // Moves from pointers that never bound a key are ignored.
                val p = ptrs[ch.id] ?: continue
                ch.consume()
                when (p.key.kind) {
                    // x is passed as a fraction of the area's width, and y in keyboard dp.
                    KeyKind.Space -> ctl.spaceMove(ch.position.x / size.width, y)
                    KeyKind.Letter -> if (state.swipeSym) {
                        val sym = (if (state.zh) SwipeZh else SwipeEn)[p.key.id]
                        // An upward drag of more than 20 dp arms the symbol. For example, y0 = 100
                        // and y = 75 arms it, and dragging back to y = 90 disarms it.
                        if (sym != null && p.y0 - y > 20f) state.armed[p.key.id] = sym else state.armed.remove(p.key.id)
                    }
                    // A leftward drag past 60 dp stops the repeat and arms clear-all once.
                    // delArmed stays set until release, so later moves don't trigger the haptic
                    // again.
                    KeyKind.Delete -> if (p.x0 - x > 60f && !state.delArmed) { p.repeat?.cancel(); state.delArmed = true; ctl.hapticHeavy() }
                    else -> {}
                }
            } else if (ch.previousPressed) {
                val p = ptrs.remove(ch.id) ?: continue
                ch.consume()
                val k = p.key
                state.pressed.remove(k.id)
                p.repeat?.cancel()
                when (k.kind) {
                    KeyKind.Letter -> {
                        val sym = state.armed.remove(k.id)
                        if (sym == null) ctl.typeLetter(k.id)
                        else { ctl.appCtx?.let { TopBarTips.did(it, "swipeSym") }; ctl.typeSymbol(sym) }
                    }
                    KeyKind.Char -> ctl.typeSymbol(k.label)
                    // spaceTap runs only when spaceUp returns false.
                    KeyKind.Space -> if (!ctl.spaceUp()) ctl.spaceTap()
                    KeyKind.Return -> ctl.returnKey()
                    KeyKind.Layout -> if (k.id == "lang") ctl.toggleLang() else ctl.toggleLayout()
                    KeyKind.SymToggle -> ctl.toggleSymbols()
                    KeyKind.Emoji -> ctl.emoji()
                    KeyKind.Delete -> if (state.delArmed) { state.delArmed = false; ctl.clearAllText() }
                    KeyKind.Shift -> {}
                }
            }
        }
    }
}
