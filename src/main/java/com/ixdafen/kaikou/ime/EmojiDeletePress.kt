/*
 * Deletes on touch-down, then keeps deleting from another coroutine until release or cancel.
 */
package com.ixdafen.kaikou.ime

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** emoji 面板的长按连删手势（AwaitPointerEventScope 扩展）。 */
suspend fun AwaitPointerEventScope.emojiDeletePress(ctl: KbController, scope: CoroutineScope) {
    awaitFirstDown()
    ctl.hapticKey(true)
    ctl.emojiDelete()
    val repeater = scope.launch {
        // First repeat at 480 ms, then every 85 ms: a 1 s hold deletes 8 times.
        delay(480)
        while (isActive) {
            ctl.emojiDelete()
            delay(85)
        }
    }
    // The finally block stops repeating even if this gesture is cancelled.
    try { waitForUpOrCancellation() } finally { repeater.cancel() }
}
