/*
 * Fires a long press on a strip item after 500 ms, but only if tap is still set and idx is below
 * count. It sets longFired and clears pressed before calling lp.
 */
package com.ixdafen.kaikou.ime

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// 长按：500ms 后仍按住且下标有效则清除按下态并回调
internal suspend fun CoroutineScope.snappyStripLongPress(
    tap: Ref.BooleanRef, idx: Int, longFired: Ref.BooleanRef,
    lp: (Int) -> Unit, count: State<Int>, pressed: MutableState<Int?>
) {
    delay(500)
    if (tap.element && idx < count.value) {
        longFired.element = true
        pressed.value = null
        lp(idx)
    }
}
