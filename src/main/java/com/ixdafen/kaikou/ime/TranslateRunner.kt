/*
 * Has the controller build translation parameters from the source text, then streams the
 * translation and hands each event to the controller as it arrives.
 */
package com.ixdafen.kaikou.ime

import android.content.Context
import com.ixdafen.kaikou.net.TranslateStream

/**
 * 串流翻譯並逐一套用事件
 */
internal class TranslateRunner(
    private val context: Context,
    private val controller: KbController,
    private val src: String,
) {
    suspend fun run() {
        val p = controller.translateParams(src)
        TranslateStream.run(context, p) { controller.applyEvent(it) }
    }
}
