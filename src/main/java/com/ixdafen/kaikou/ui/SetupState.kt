/*
 * Holds four setup flags; setup is done only when all four are true.
 */
package com.ixdafen.kaikou.ui

data class SetupState(
    val enabled: Boolean,
    val current: Boolean,
    val mic: Boolean,
    val consent: Boolean,
) {
    /** 键盘板块完成 = 启用 + 切换为当前。 */
    val keyboardReady: Boolean get() = enabled && current
    val allDone: Boolean get() = keyboardReady && mic && consent
}
