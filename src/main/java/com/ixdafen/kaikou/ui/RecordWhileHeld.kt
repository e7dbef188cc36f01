/*
 * Runs one press-and-hold recording cycle inside a pointer-input scope and drives Compose state
 * from it. The recorder's level callback feeds a smoothed meter, and on release the result message
 * and file list are refreshed.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.ixdafen.kaikou.audio.VoiceRecorder
import java.io.File

/**
 * 按住录音。
 *
 * 行为:
 *  1. 等用户首次 down(awaitFirstDown);
 *  2. 立刻开始录音(VoiceRecorder.start),录音状态取 start 的返回值,电平回调里做平滑;
 *  3. 等用户 up(waitForUpOrCancellation);
 *  4. stop 拿到结果,更新状态行 + 刷新本地文件列表。
 */
internal suspend fun AwaitPointerEventScope.recordWhileHeld(
    recorder: VoiceRecorder,
    ctx: Context,
    level: MutableFloatState,
    isRecording: MutableState<Boolean>,
    lastRecording: MutableState<String>,
    recordings: MutableState<List<File>>,
) {
    awaitFirstDown()
    // Level is an exponential average that weights the new rms by 0.6. For example, a previous
    // level of 0.5 and an rms of 1.0 give 0.8.
    isRecording.value = recorder.start(
        onLevel = { rms -> level.floatValue = level.floatValue * 0.4f + rms * 0.6f },
    )
    // This returns on both lift and cancellation, and the stop below uses cancel = false in either
    // case.
    waitForUpOrCancellation()
    val r = recorder.stop(cancel = false)
    isRecording.value = false
    level.floatValue = 0f
    // A null result from stop produces the too-short message instead of file details.
    lastRecording.value = if (r != null) {
        "已保存 ${r.file.name}（${"%.1f".format(r.durationMs / 1000f)} 秒，峰值 ${"%.0f".format(r.peakDb)} dBFS）"
    } else {
        "太短了，没有保存"
    }
    recordings.value = VoiceRecorder.list(ctx)
}
