/*
 * Repeats deletion while delete is held: after 450 ms, each numbered step calls deleteHoldStep,
 * buzzes, then waits the delay it returns until cancelled.
 */
package com.ixdafen.kaikou.ime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// 删除键长按连删（生命周期随协程）
internal suspend fun CoroutineScope.keyRepeatHold(ctl: KbController) {
    delay(450)
    var n = 0
    while (isActive) {
        n++
        val delay = ctl.deleteHoldStep(n)
        ctl.hapticKey(true)
        delay(delay)
    }
}
