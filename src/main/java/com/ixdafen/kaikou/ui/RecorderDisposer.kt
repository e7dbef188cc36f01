/*
 * Stops the recorder with cancel set when its effect is disposed, which discards any take in
 * progress.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.runtime.DisposableEffectResult
import com.ixdafen.kaikou.audio.VoiceRecorder

internal class RecorderDisposer(private val recorder: VoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        // 离开组合时:正在录的中止并丢弃
        recorder.stop(cancel = true)
    }
}
