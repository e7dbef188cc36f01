/*
 * Clears the notice only if it still matches, so a newer notice survives.
 */
package com.ixdafen.kaikou.ime

import kotlinx.coroutines.delay

/** 描述：延时后若通知未被替换则清除。 */
suspend fun flash(ms: Long, controller: KbController, msg: String) {
    delay(ms)
    if (controller.s.notice == msg) controller.s.notice = null
}
