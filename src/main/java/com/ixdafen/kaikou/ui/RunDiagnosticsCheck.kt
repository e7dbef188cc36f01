/*
 * Merges the local rows' ok flags with a backend ping into one message in checkMsg, then clears
 * checking.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.runtime.MutableState
import com.ixdafen.kaikou.net.Backend

suspend fun runDiagnosticsCheck(
    simple: List<SimpleRow>,
    checkMsg: MutableState<String>,
    checking: MutableState<Boolean>
) {
    val localOk = simple.all { it.ok }
    val reach = if (Backend.configured) Backend.ping() else "没有配置后端地址"
    val netOk = reach.startsWith("连接正常")
    // Local failures take priority, so the network message appears only when every row is ok (an
    // empty list also counts as all ok) and the ping reply lacks the success prefix.
    checkMsg.value = when {
        localOk && netOk -> "看起来都正常。再试一次按住说话。"
        !localOk -> "上面标「需要处理」的项先弄好，再回来检查。"
        else -> "本机权限正常，但连服务器不太顺利（$reach）。换个网络再试。"
    }
    checking.value = false
}
