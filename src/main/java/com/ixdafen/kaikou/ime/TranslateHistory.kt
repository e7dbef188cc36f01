package com.ixdafen.kaikou.ime

import android.content.Context
import android.util.Log
import com.ixdafen.kaikou.HistRec
import com.ixdafen.kaikou.History

/**
 * 記錄翻譯歷史
 */
internal class TranslateHistory(
    private val context: Context,
    private val src: String,
    private val controller: KbController,
) {
    fun run() {
        // Any Throwable from History.add is only logged, so run never throws from it.
        runCatching {
            // The language field is "zh" when toZh is set, else the target code.
            History.add(
                context, HistRec(
                    System.currentTimeMillis(), src.length, 0,
                    "translate",
                    if (controller.s.toZh) "zh" else controller.s.target.code,
                    src
                )
            )
        }.onFailure { Log.w("KaikouIme", "History.add(translate) failed", it) }
    }
}
