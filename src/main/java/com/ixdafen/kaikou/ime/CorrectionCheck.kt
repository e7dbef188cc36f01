/*
 * Suspends for wait milliseconds, then runs the controller's correction check; cancellation during
 * the delay skips the check.
 */
package com.ixdafen.kaikou.ime

import kotlinx.coroutines.delay

/**
 * 執行校正檢查
 */
internal class CorrectionCheck(
    private val wait: Long,
    private val controller: KbController,
) {
    suspend fun run() {
        delay(wait)
        controller.checkCorrection()
    }
}
